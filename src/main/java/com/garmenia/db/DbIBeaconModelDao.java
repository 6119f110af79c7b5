/*
 * Maps iBeacon rows between a SQLite table and DbIBeaconModel objects for greenDAO's AbstractDao,
 * which calls the overrides here when it inserts, updates, loads or refreshes. Properties fixes
 * thirteen columns by ordinal 0 to 12. The same ordinal sets the bind slot in bindModel (ordinal
 * plus one) and the cursor position in both readEntity forms (offset plus ordinal), so these three
 * places must change together. Nullable fields are bound only when set and read back through
 * isNull checks, and dates are stored as epoch milliseconds. After an insert, updateKeyAfterInsert
 * writes the new row id into the entity.
 */
package com.garmenia.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garmenia.IBeaconDaoException;
import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * アプリ内に保存するiBeacon情報を管理するDAOクラス.
 */
public class DbIBeaconModelDao extends AbstractDao {

    public static final String TABLENAME ="";

    /** daoクラスから取得したDB情報 */
    public static class Properties {
        /** dbId. */
        public final static Property Id;
        /** uuid. */
        public final static Property Uuid;
        /** Major. */
        public final static Property Major;
        /** Minor. */
        public final static Property Minor;
        /** ロケーションID. */
        public final static Property LocationId;
        /** ノードID. */
        public final static Property NodeId;
        /** th1. */
        public final static Property Th1;
        /** th2. */
        public final static Property Th2;
        /** th3. */
        public final static Property Th3;
        /** leaveNodeTh. */
        public final static Property LeaveNodeTh;
        /** txPower. */
        public final static Property Txpower;
        /** データ作成日時. */
        public final static Property CreateDate;
        /** データ更新日時. */
        public final static Property UpdateDate;

        static {
            // Each Property takes ordinal, Java type, property name, primary-key flag and column
            // name. Only Id is the key, and the ordinals must stay contiguous and in the order
            // bindModel and readEntityInternal use.
            Id = new Property(0, Long.class, IndexHelper.indexOf("", 25), true, StringConcatDecoder.concat(155, ""));
            Uuid = new Property(1, String.class, IndexHelper.indexOf("", -99), false, StringConcatDecoder.concat(9, ""));
            Major = new Property(2, int.class, StringConcatDecoder.concat(297, ""), false, StringConcatDecoder.concat(55, ""));
            Minor = new Property(3, int.class, StringConcatDecoder.concat(2303, ""), false, StringConcatDecoder.concat(-22, ""));
            LocationId = new Property(4, long.class, IndexHelper.indexOf("", 33), false, StringConcatDecoder.concat(-41, ""));
            NodeId = new Property(5, long.class, IndexHelper.indexOf("", 3), false, StringConcatDecoder.concat(25, ""));
            Th1 = new Property(6, Float.class, IndexHelper.indexOf("", 24), false, IndexHelper.indexOf("", 24));
            Th2 = new Property(7, Float.class, StringConcatDecoder.concat(4, ""), false, IndexHelper.indexOf("", 3));
            Th3 = new Property(8, Float.class, StringConcatDecoder.concat(5, ""), false, IndexHelper.indexOf("", -79));
            LeaveNodeTh = new Property(9, Float.class, IndexHelper.indexOf("", 1003), false, StringConcatDecoder.concat(11, ""));
            Txpower = new Property(10, Integer.class, StringConcatDecoder.concat(57, ""), false, IndexHelper.indexOf("", 42));
            CreateDate = new Property(11, Date.class, IndexHelper.indexOf("", 64), false, StringConcatDecoder.concat(-63, ""));
            UpdateDate = new Property(12, Date.class, StringConcatDecoder.concat(132, ""), false, IndexHelper.indexOf("", 6));
		}
    };

    public DbIBeaconModelDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Session form, passed on to AbstractDao so the DAO can be reached through a DaoSession.
     */
    public DbIBeaconModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** 
     * テーブル生成.
     * @param db データベース
     * @param ifNotExists テーブル存在確認要否
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The optional clause is used only when ifNotExists is true; otherwise nothing is placed
        // between the two fixed parts of the statement.
        String constraint = ifNotExists? StringConcatDecoder.concat(1593, ""): "";
        // The statement is a fixed prefix, the optional clause and a fixed remainder. The method
        // is static, so it can run with only a database, before any DAO instance exists.
        db.execSQL(StringConcatDecoder.concat(73, "") + constraint + StringConcatDecoder.concat(223, ""));
    }
    
    /** 
     * テーブル削除.
     * @param db データベース
     * @param ifExists テーブル存在確認要否
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        try {
            // Same three-part pattern as createTable, with the middle piece appended only when
            // ifExists is true. If an IBeaconDaoException is thrown, the drop is skipped and no
            // error reaches the caller.
            String sql = new StringBuilder().append(StringConcatDecoder.concat(4, "")).append(ifExists ? (IndexHelper.indexOf("", 28)) : "").append(IndexHelper.indexOf("", 4)).toString();
            db.execSQL(sql);
        } catch (IBeaconDaoException e) {
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        try {
            // The cast assumes every entity passed by the base class is a DbIBeaconModel. Any
            // other type throws ClassCastException here, which the catch does not cover.
            bindModel(stmt, (DbIBeaconModel) entity);
        } catch (IBeaconDaoException e) {
        }
    }

    /**バインド処理最小化*/
    protected void bindModel(SQLiteStatement stmt, DbIBeaconModel entity) {
        
        // Statements are reused across rows, so clearing first turns every slot skipped below into
        // NULL. Without it, a null th1 would keep the previous row's value.
        stmt.clearBindings();
		Long _id = entity.getId();
        if ( _id != null ) {
            // A null id leaves slot 1 NULL, so insert assigns the id, and the resulting rowId is
            // stored back through updateKeyAfterInsert.
            stmt.bindLong(1, _id);
        }
        
        // クエリ実行時の変数バインド処理（uuid）
        stmt.bindString(2, entity.getUuid());
        
        // クエリ実行時の変数バインド処理（major）
        stmt.bindLong(3, entity.getMajor());
        
        // クエリ実行時の変数バインド処理（minor）
        stmt.bindLong(4, entity.getMinor());
        
        // クエリ実行時の変数バインド処理（locationId）
        stmt.bindLong(5, entity.getLocationId());
        
        // クエリ実行時の変数バインド処理（nodeId）
        stmt.bindLong(6, entity.getNodeId());
        
        // クエリ実行時の変数バインド処理（th1）
        Float _th1 = entity.getTh1();
        if ( _th1 != null ) {
            // The Float is widened to double for bindDouble, and readEntity narrows it back with
            // getFloat, so a value like 1.5f round-trips unchanged.
            stmt.bindDouble(7, _th1);
        }
        
        // クエリ実行時の変数バインド処理（th2）
        Float _th2 = entity.getTh2();
        if ( _th2 != null ) {
            stmt.bindDouble(8, _th2);
        }
        
        // クエリ実行時の変数バインド処理（th3）
        Float _th3 = entity.getTh3();
        if (  _th3 != null ) {
            stmt.bindDouble(9, _th3);
        }
        
        // クエリ実行時の変数バインド処理（leaveNodeTh）
        Float _leaveNodeTh = entity.getLeaveNodeTh();
        if (  _leaveNodeTh != null ) {
            stmt.bindDouble(10, _leaveNodeTh);
        }
        
        // クエリ実行時の変数バインド処理（txPower）
        Integer _txPower = entity.getTxpower();
        if (  _txPower != null ) {
            stmt.bindLong(11, _txPower);
        }
        
        // クエリ実行時の変数バインド処理（createDate）
        Date _createDate = entity.getCreateDate();
        if (  _createDate != null ) {
            // Dates are stored as milliseconds since the epoch: a Date whose getTime() is 1000
            // binds 1000, and readEntity rebuilds it as new Date(1000).
            stmt.bindLong(12, _createDate.getTime());
        }
        
        // クエリ実行時の変数バインド処理（updateDate）
        Date _updateDate = entity.getUpdateDate();
        if (  _updateDate != null ) {
            stmt.bindLong(13, _updateDate.getTime());
		}
    }

    protected Long assignKey(DbIBeaconModel entity, long rowId) {
        try {
            // Called after insert with the new row id: rowId 42 sets id to 42 and returns 42 as
            // the entity's key.
            entity.setId (rowId);
			return rowId;
        } catch (IBeaconDaoException e) {
        }
        return null;
    }    

    public Long getKey(DbIBeaconModel entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            try {
                return entity.getId();
            } catch (IBeaconDaoException e) {
            }
        } 
        return null;
    }

    @Override
    public Object getKey(Object entity) {
        try {
            // Bridges the untyped AbstractDao call to the typed getKey above.
            return getKey((DbIBeaconModel) entity);
        } catch (IBeaconDaoException e) {
        }
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that entities of this DAO may be updated and refreshed
        // in place.
        return true;
    }
    
    @Override
    public Object readEntity(Cursor cursor, int offset) {
        try {
            // Builds a fresh entity from the current row; null is returned if an
            // IBeaconDaoException is thrown while reading.
            return readEntityInternal( cursor, offset);
        } catch (IBeaconDaoException e) {
        }
        return null;
    }

    public DbIBeaconModel readEntityInternal(Cursor cursor, int offset) {
        try {
            // Columns are read at offset plus ordinal, so with offset 5 the uuid comes from cursor
            // column 6. Major, minor, locationId and nodeId are read without isNull checks,
            // matching bindModel, which always binds them.
            return new DbIBeaconModel(// id
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0)
			    // uuid
                ,cursor.getString(offset + 1) 
                // major
                ,cursor.getInt(offset + 2) 
                // minor
                ,cursor.getInt(offset + 3) 
                // LocationId
                ,cursor.getLong(offset + 4) 
                // NodeId
                ,cursor.getLong(offset + 5) 
			    // th1
                ,cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6) 
                // th2
                ,cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7) 
                // th3
                ,cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8) 
			    // leaveNodeTh
                ,cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9) 
			    // txPower
                ,cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) 
			    // createDate
                ,cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)) 
                // UpdateDate
                ,cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)) 
            );
        } catch (IBeaconDaoException e) {
        }
        // Reached only when the constructor or a cursor read throws IBeaconDaoException.
        return null;
    }

    @Override
    public void readEntity(Cursor cursor, Object entity, int offset) {
        try {
            readEntity( cursor, (DbIBeaconModel) entity, offset);
        } catch (IBeaconDaoException e) {
        }
    }

    public void readEntity(Cursor cursor, DbIBeaconModel entity, int offset) {
        // Fills an existing entity instead of allocating one, using the same column positions as
        // readEntityInternal; a NULL column sets the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.getString(offset + 1));
        entity.setMajor(cursor.getInt(offset + 2));
        entity.setMinor(cursor.getInt(offset + 3));
        entity.setLocationId(cursor.getLong(offset + 4));
        entity.setNodeId(cursor.getLong(offset + 5));
        entity.setTh1(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
        entity.setTh2(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setTh3(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
        entity.setLeaveNodeTh(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
        entity.setTxpower(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setCreateDate(cursor.isNull(offset + 11) ? null : new Date(cursor.getLong(offset + 11)));
        entity.setUpdateDate(cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)));
    }

    @Override
    public Object readKey(Cursor cursor, int offset) {
        try {
            return readKeyInternal(cursor, offset);
        } catch (IBeaconDaoException e) {
        }
        return null;
    }
    
    public Long readKeyInternal(Cursor cursor, int offset) {
        // Reads only the id column and gives null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        try {
            // Delegates to assignKey so the entity carries its database id after insert.
            return assignKey((DbIBeaconModel)entity, rowId);
        } catch (IBeaconDaoException e) {
        }
        return null;
    }

}
