/*
 * Maps variable names to integer ids and stores one typed value per id. register lowercases the
 * name with Locale.ROOT, then either assigns the next id or reuses the existing one, and records
 * the ValueType. Each typed setValue retypes the id to its own type and writes into that type's
 * sparse array. setValueWithCast parses a string into the id's current type. getStringValue and
 * toString read back only from the array that matches the current type.
 */
package com.garmenia.dbs.ale.eca.expression.common;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.garmenia.VariableMapException;
import com.garmenia.dbs.ale.common.util.ValueTypeUtil;
import com.garmenia.dbs.ale.eca.data.ValueType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 変数マップクラス
 */
public class VariableMap {

    /**
     * Holds the last id handed out. register pre-increments it, so the first id is 1, and 0 can
     * serve as register's failure result.
     */
    private int nextId;
    private SparseArray<String> idToName;
    private Map<String, Integer> nameToId;
    private SparseArray<ValueType> valueTypes;

    /**
     * Values are kept in a separate array per type. Retyping an id leaves its old entry behind,
     * but reads look only at the array of the current type. For example, after setValue(3, 5) and
     * then setValue(3, "x"), intValues still holds 5 for id 3, yet getStringValue(3) returns "x".
     */
    private SparseArray<String> stringValues;
    private SparseBooleanArray booleanValues;
    private SparseIntArray intValues;
    private SparseArray<Long> longValues;
    private SparseArray<Double> doubleValues;

    public VariableMap() {
        this.nextId = 0;
        this.nameToId = new HashMap<>();
        this.idToName = new SparseArray<>();
        this.valueTypes = new SparseArray<>();

        this.stringValues = new SparseArray<>();
        this.booleanValues = new SparseBooleanArray();
        this.intValues = new SparseIntArray();
        this.longValues = new SparseArray<>();
        this.doubleValues = new SparseArray<>();
    }

    /**
     * 変数IDの値を文字列形式で取得する.
     * @param id 変数ID
     * @return 引数idで設定された変数の値を文字列表現する.
     *         変数の型は変数IDに関連づいている型を利用する.
     */
    public String getStringValue(int id) {

        // Returns null when the id has no recorded type. Otherwise the result is always non-null,
        // because missing entries fall back to false, 0 or the empty string.
        String result = null;
        try {
            ValueType valueType = this.getValueType(id);
            if (valueType == null) {
                return null;
            }
            switch (valueType) {
                case BOOLEAN:
                    // SparseBooleanArray.get yields false for an absent id, so a BOOLEAN id that
                    // was registered but never written reads as false.
                    result = ValueTypeUtil.toString(this.booleanValues.get(id));
                    break;
                case INTEGER:
                    // SparseIntArray.get yields 0 for an absent id.
                    result = ValueTypeUtil.toString(this.intValues.get(id));
                    break;
                case LONG:
                    Long longValue = this.longValues.get(id);
                    // The boxed store returns null for an absent id, so 0 is substituted before
                    // conversion.
                    result = ValueTypeUtil.toString(longValue != null ? longValue : (long) 0);
                    break;
                case DOUBLE:
                    Double doubleValue = this.doubleValues.get(id);
                    result = ValueTypeUtil.toString(doubleValue != null ? doubleValue : (double) 0);
                    break;
                case STRING:
                    result = this.stringValues.get(id);
                    // A STRING id that was never written, or was set to null, reads as the empty
                    // string.
                    if (result == null) {
                        result = "";
                    }
                    break;
                default:
                    result = "";
                    break;
            }
        }
        catch (VariableMapException e) {
            result = null;
        }
        return result;
    }

    /**
     * 変数IDに関連づいている型を取得する.
     * @param id 変数ID
     * @return 変数IDに関連づいて登録されている型を取得する. 存在しない場合はnull.
     */
    public ValueType getValueType(int id) {
        // Returns null for an id that was never registered or written.
        ValueType result = null;
        try {
            result = this.valueTypes.get(id);
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (VariableMapException e) { }
        // CHECKER ON
        return result;
    }

    /**
     * 変数IDを登録・更新する.
     * @param userVariableName 変数名
     * @param valueType 変数IDに関連づける型
     * @return 登録・更新した変数ID. 登録・更新に失敗した場合は0.
     */
    public int register(String userVariableName, ValueType valueType) {
        int internalVariableId = 0;
        try {
            // Names are case-insensitive. register("Speed", INTEGER) returns 1, and a later
            // register("SPEED", DOUBLE) returns 1 again and changes only the recorded type.
            String internalVariableName = userVariableName.toLowerCase(Locale.ROOT);
            if (!this.nameToId.containsKey(internalVariableName)) {
                // Only a name not seen before consumes a new id, in both the name-to-id and
                // id-to-name maps.
                internalVariableId = ++this.nextId;

                this.nameToId.put(internalVariableName, internalVariableId);
                this.idToName.put(internalVariableId, internalVariableName);
                this.valueTypes.put(internalVariableId, valueType);
            } else {
                // Re-registering an existing name overwrites its type but keeps whatever values
                // are already stored for that id.
                internalVariableId = this.nameToId.get(internalVariableName);
                this.valueTypes.put(internalVariableId, valueType);
            }
        }
        catch (VariableMapException e) {
            internalVariableId = 0;
        }

        return internalVariableId;
    }

    /**
     * 変数IDにdouble値を設定する.
     * @param id 変数ID
     * @param value 変数に設定するdouble値
     */
    public void setValue(int id, double value) {
        // Any id is accepted, including one register never returned. Such an id gets a type but no
        // name, so toString does not list it.
        if (this.getValueType(id) != ValueType.DOUBLE) {
            this.valueTypes.put(id, ValueType.DOUBLE);
        }
        this.doubleValues.put(id, value);
    }

    /**
     * 変数IDにint値を設定する.
     * @param id 変数ID
     * @param value 変数に設定するint値
     */
    public void setValue(int id, int value) {
        // Writing an int makes the id INTEGER, whatever type register gave it.
        if (this.getValueType(id) != ValueType.INTEGER) {
            this.valueTypes.put(id, ValueType.INTEGER);
        }
        this.intValues.put(id, value);
    }

    /**
     * 変数IDにlong値を設定する.
     * @param id 変数ID
     * @param value 変数に設定するlong値
     */
    public void setValue(int id, long value) {
        // Writing a long makes the id LONG.
        if (this.getValueType(id) != ValueType.LONG) {
            this.valueTypes.put(id, ValueType.LONG);
        }
        this.longValues.put(id, value);
    }

    /**
     * 変数IDにstring値を設定する.
     * @param id 変数ID
     * @param value 変数に設定するstring値
     */
    public void setValue(int id, String value) {
        // A null string is stored as given; getStringValue later reports it as "".
        if (this.getValueType(id) != ValueType.STRING) {
            this.valueTypes.put(id, ValueType.STRING);
        }
        this.stringValues.put(id, value);
    }

    /**
     * 変数IDにboolean値を設定する.
     * @param id 変数ID
     * @param value 変数に設定するboolean値
     */
    public void setValue(int id, boolean value) {
        // Writing a boolean makes the id BOOLEAN.
        if (this.getValueType(id) != ValueType.BOOLEAN) {
            this.valueTypes.put(id, ValueType.BOOLEAN);
        }
        this.booleanValues.put(id, value);
    }

    /**
     * 変数IDにValueTypeに関連づけられた値に変換した文字列を設定する.
     * @param id 変数ID
     * @param value 変数に設定するstring値
     */
    public void setValueWithCast(int id, String value) {
        try {
            // An id without a type is left untouched. Otherwise the text is converted with
            // ValueTypeUtil to the id's current type and passed to the matching setValue, whose
            // type check then leaves the type unchanged. These calls dispatch to subclass
            // overrides, so in EcaVariableMap they reach its setValue(id, value, false) path,
            // which marks the id as external.
            ValueType valueType = this.getValueType(id);
            if (valueType != null) {
                switch (valueType) {
                    case BOOLEAN:
                        this.setValue(id, ValueTypeUtil.toBoolean(value));
                        break;
                    case INTEGER:
                        this.setValue(id, ValueTypeUtil.toInt(value));
                        break;
                    case LONG:
                        this.setValue(id, ValueTypeUtil.toLong(value));
                        break;
                    case DOUBLE:
                        this.setValue(id, ValueTypeUtil.toDouble(value));
                        break;
                    case STRING:
                        // STRING ids store the text as is, with no conversion.
                        this.setValue(id, value);
                        break;
                    // Any other type leaves the stored value unchanged.
                    default:
                        break;
                }
            }
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (VariableMapException e) { }
        // CHECKER ON
    }

    @Override
    public String toString() {
        String result = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Iterates over a HashMap, so the order of the "name=value" pairs, for example
            // "speed=1.5,label=abc", is not fixed. Only registered names appear.
            for (Map.Entry<String, Integer> e : this.nameToId.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(e.getKey());
                sb.append('=');
                sb.append(this.getStringValue(e.getValue()));
            }
            result = sb.toString();
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (VariableMapException e) { }
        // CHECKER ON
        return result;
    }
}
