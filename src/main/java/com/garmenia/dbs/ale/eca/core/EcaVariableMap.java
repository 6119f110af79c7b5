package com.garmenia.dbs.ale.eca.core;

import android.util.SparseBooleanArray;

import com.garmenia.dbs.ale.eca.data.ValueType;
import com.garmenia.dbs.ale.eca.expression.common.VariableMap;
import com.garmenia.VariableException;

/**
 * ECA Engine用変数マップクラス
 */
public class EcaVariableMap extends VariableMap {

    /**
     * Marks ids that were registered or written through the external path (isInternal false).
     * Entries are set to true; an internal cast write removes only an entry that it set itself.
     */
    private SparseBooleanArray explicitFlags = new SparseBooleanArray();

    @Override
    public int register(String name, ValueType valueType) {
        // A VariableException becomes 0, the same result the base class gives on failure. Issued
        // ids start at 1, so 0 never collides with a real variable.
        int id = 0;
        try {
            id = super.register(name, valueType);
            this.explicitFlags.put(id, true);
        }
        catch (VariableException e) {
            id = 0;
        }
        return id;
    }

    @Override
    public void setValue(int id, double value) {
        try {
            // The two-argument setters count as external writes, so any caller using the plain
            // VariableMap API marks the id explicit. Exceptions are dropped here.
            this.setValue(id, value, false);
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (VariableException e) { }
        // CHECKER ON
    }


    /**
     * 変数に使用するdouble値を設定する.
     * @param id 変数ID
     * @param value double値
     * @param isInternal true=内部用 false=外部指定用
     */
    public void setValue(int id, double value, boolean isInternal) {
        // The value is stored before the flag is set, so if the store throws, the flag stays
        // unset.
        super.setValue(id, value);

        if (!isInternal) {
            this.explicitFlags.put(id, true);
        }
    }

    @Override
    public void setValue(int id, int value) {
        try {
            this.setValue(id, value, false);
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (VariableException e) { }
        // CHECKER ON
    }


    /**
     * 変数に使用するint値を設定する.
     * @param id 変数ID
     * @param value int値
     * @param isInternal true=内部用 false=外部指定用
     */
    public void setValue(int id, int value, boolean isInternal) {
        super.setValue(id, value);

        if (!isInternal) {
            this.explicitFlags.put(id, true);
        }
    }

    @Override
    public void setValue(int id, long value) {
        try {
            this.setValue(id, value, false);
        } catch (VariableException e) {
            // CHECKER OFF EmptyBlock|CommentRequired
        }
        // CHECKER ON
    }

    /**
     * 変数に使用するlong値を設定する.
     * @param id 変数ID
     * @param value long値
     * @param isInternal true=内部用 false=外部指定用
     */
    public void setValue(int id, long value, boolean isInternal) {
        super.setValue(id, value);

        if (!isInternal) {
            this.explicitFlags.put(id, true);
        }
    }

    @Override
    public void setValue(int id, String value) {
        try {
            this.setValue(id, value, false);
        } catch (VariableException e) {
            // CHECKER OFF EmptyBlock|CommentRequired
        }
        // CHECKER ON
    }

    /**
     * 変数に使用するstring値を設定する.
     * @param id 変数ID
     * @param value string値
     * @param isInternal true=内部用 false=外部指定用
     */
    public void setValue(int id, String value, boolean isInternal) {
        super.setValue(id, value);

        if (!isInternal) {
            this.explicitFlags.put(id, true);
        }
    }

    @Override
    public void setValue(int id, boolean value) {
        try {
            this.setValue(id, value, false);
        } catch (VariableException e) {
            // CHECKER OFF EmptyBlock|CommentRequired
        }
        // CHECKER ON
    }

    /**
     * 変数に使用するboolean値を設定する.
     * @param id 変数ID
     * @param value boolean値
     * @param isInternal true=内部用 false=外部指定用
     */
    public void setValue(int id, boolean value, boolean isInternal) {
        super.setValue(id, value);

        if (!isInternal) {
            this.explicitFlags.put(id, true);
        }
    }

    @Override
    public void setValueWithCast(int id, String value) {
        try {
            this.setValueWithCast(id, value, false);
        } catch (VariableException e) {
            // CHECKER OFF EmptyBlock|CommentRequired
        }
        // CHECKER ON
    }

    /**
     * 変数に使用するstring値を関連づけられた型にキャストして設定する.
     * @param id 変数ID
     * @param value string値
     * @param isInternal true=内部用 false=外部指定用
     */
    public void setValueWithCast(int id, String value, boolean isInternal) {
        boolean wasExplicit = this.explicitFlags.get(id);
        try {
            super.setValueWithCast(id, value);
        } finally {
            if (isInternal && !wasExplicit) {
                this.explicitFlags.delete(id);
            }
        }

        if (!isInternal) {
            this.explicitFlags.put(id, true);
        }
    }
}
