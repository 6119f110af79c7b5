/*
 * Maps iBeacon region rows between a SQLite table and DbIBeaconRegionModel objects for greenDAO's
 * AbstractDao. Properties fixes four columns by ordinal, and the same ordinal sets the bind slot
 * in bindModel (ordinal plus one) and the cursor position in both readEntity forms (offset plus
 * ordinal). Major and minor are nullable Integers here, so both are written only when set and read
 * back through isNull checks. After an insert, updateKeyAfterInsert stores the new row id on the
 * entity.
 */
package com.garmenia.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garmenia.IndexHelper;
import com.garmenia.ReadException;
import com.garmenia.StringConcatDecoder;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * アプリ内に保存するiBeaconリージョン情報を管理するDAOクラス.
 */
public class DbIBeaconRegionModelDao extends AbstractDao {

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

        static {
            // Ordinals 0 to 3 must match the bind slots and cursor offsets used below; only Id is
            // flagged as primary key.
            Id = new Property(0, Long.class, IndexHelper.indexOf("", -52), true, IndexHelper.indexOf("", 15));
            Uuid = new Property(1, String.class, IndexHelper.indexOf("", 66), false, IndexHelper.indexOf("", 75));
            Major = new Property(2, Integer.class, IndexHelper.indexOf("", 196), false, StringConcatDecoder.concat(28, ""));
            Minor = new Property(3, Integer.class, IndexHelper.indexOf("", 71), false, IndexHelper.indexOf("", -77));
		}
    };

    public DbIBeaconRegionModelDao(DaoConfig config) {
        super(config);
    }
    
    public DbIBeaconRegionModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** 
     * テーブル生成.
     * @param db データベース
     * @param ifNotExists テーブル存在確認要否
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        try {
            // The optional clause is used only when ifNotExists is true. If a ReadException is
            // thrown, the table is not created and no error reaches the caller.
            String constraint = ifNotExists? StringConcatDecoder.concat(88, ""): "";
            db.execSQL(StringConcatDecoder.concat(6, "") + constraint + StringConcatDecoder.concat(-94, ""));
        } catch (ReadException e) {
        }
    }
    
    /** 
     * テーブル削除.
     * @param db データベース
     * @param ifExists テーブル存在確認要否
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Built from three pieces, with the middle one included only when ifExists is true. Unlike
        // createTable, nothing here catches an exception from execSQL.
        String sql = new StringBuilder()
        .append(IndexHelper.indexOf("", 39))
        .append(ifExists ? (StringConcatDecoder.concat(609, "")) : "")
        .append(IndexHelper.indexOf("", -24))
        .toString();
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        try {
            // The cast assumes every entity passed by the base class is a DbIBeaconRegionModel.
            bindModel(stmt, (DbIBeaconRegionModel) entity);
        } catch (ReadException e) {
        }
    }

    /**バインド処理最小化*/
    protected void bindModel(SQLiteStatement stmt, DbIBeaconRegionModel entity) {
        
        // Clearing first makes each skipped slot NULL. Without it, a region with a null major
        // would reuse the major bound for the previous row.
        stmt.clearBindings();
        
        // クエリ実行時の変数バインド処理（id）
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // クエリ実行時の変数バインド処理（uuid）
        stmt.bindString(2, entity.getUuid());
        // クエリ実行時の変数バインド処理（major）
        Integer major = entity.getMajor();
        // A null major or minor leaves its slot NULL, which readEntity turns back into null
        // through isNull, so absence survives a round trip.
        if (major != null) {
	        stmt.bindLong(3, major);
        }
        // クエリ実行時の変数バインド処理（minor）
        Integer minor = entity.getMinor();
        if (minor != null) {
	        stmt.bindLong(4, minor);
        }
    }

    protected Long assignKey(DbIBeaconRegionModel entity, long rowId) {
        try {
            // The rowId from insert becomes the entity id and is returned as its key.
            entity.setId (rowId);
			return rowId;
        } catch (ReadException e) {
        }
        return null;
    }    

    public Long getKey(DbIBeaconRegionModel entity) {
        // A null entity yields a null key.
        if(entity != null) {
            try {
                return entity.getId();
            } catch (ReadException e) {
            }
        } 
        return null;
    }

    @Override
    public Object getKey(Object entity) {
        try {
            return getKey((DbIBeaconRegionModel) entity);
        } catch (ReadException e) {
        }
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets AbstractDao update and refresh these entities in place.
        return true;
    }
    
    @Override
    public Object readEntity(Cursor cursor, int offset) {
        try {
            return readEntityInternal( cursor, offset);
        } catch (ReadException e) {
        }
        return null;
    }

    public DbIBeaconRegionModel readEntityInternal(Cursor cursor, int offset) {
        DbIBeaconRegionModel entity = null;
        try {
            // With offset 2, the uuid is read from cursor column 3. If a ReadException is thrown,
            // the entity stays null and that null is returned.
            entity = new DbIBeaconRegionModel( //
                // id
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) 
			    // uuid
                ,cursor.getString(offset + 1) 
                // major
                ,cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) 
                // minor
                ,cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) 
            );
        } catch (ReadException e) {
        }
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Object entity, int offset) {
        try {
            readEntity( cursor, (DbIBeaconRegionModel) entity, offset);
        } catch (ReadException e) {
        }
    }

    public void readEntity(Cursor cursor, DbIBeaconRegionModel entity, int offset) {
        // Refills an existing entity from the same column positions; NULL columns set the matching
        // fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.getString(offset + 1));
        entity.setMajor(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMinor(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
    }

    @Override
    public Object readKey(Cursor cursor, int offset) {
        try {
            return readKeyInternal(cursor, offset);
        } catch (ReadException e) {
        }
        return null;
    }
    
    public Long readKeyInternal(Cursor cursor, int offset) {
        Long key = null;
        try {
            // The key stays null when the id column is NULL or a ReadException is thrown.
            if (!cursor.isNull(offset + 0)) {
                key = cursor.getLong(offset + 0);
            }
        } catch (ReadException e) {
        }
        return key;
    }    
    
    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        try {
            // Delegates to assignKey so the entity carries its database id after insert.
            return assignKey((DbIBeaconRegionModel)entity, rowId);
        } catch (ReadException e) {
        }
        return null;
    }

}
