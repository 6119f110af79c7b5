/*
 * Maps DbVisitedNodeModel entities to rows of one SQLite table through greenDAO's AbstractDao.
 * bindEntity writes the nine entity fields to statement positions 1 to 9, and readModel and
 * readEntity read them back from cursor columns offset+0 to offset+8 in the same order, matching
 * the ordinals 0 to 8 in Properties. The Object-typed overrides cast to DbVisitedNodeModel and
 * delegate to the typed methods. After an insert, updateKeyAfterInsert writes the new row id into
 * the entity so later updates can find its row.
 */
package com.garmenia.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.garmenia.DaoException2;
import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for DbVisitedNodeModel entities.
*/
public class DbVisitedNodeModelDao extends AbstractDao {

	public static final String TABLENAME = ""; 

    /**
     * Properties of the DbVisitedNodeModel entity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
	public static class Properties {
		
		/**
		 * Ordinal n of each Property is the cursor column offset+n and the bind position n+1, so
		 * adding or reordering a property means changing bindEntity, readModel and readEntity
		 * together. Only Id has the primary-key flag set. All column names are computed by helper
		 * calls when the class loads.
		 */
		public final static Property Id = new Property(0, Long.class, IndexHelper.indexOf("", -2), true, StringConcatDecoder.concat(152, ""));
		public final static Property PathId = new Property(1, Integer.class, StringConcatDecoder.concat(30, ""), false, IndexHelper.indexOf("", 114));
		/**
		 * NodeId is the only property typed as primitive long, so it is the only column that is
		 * always bound and read without a null check.
		 */
		public final static Property NodeId = new Property(2, long.class, StringConcatDecoder.concat(6, ""), false, StringConcatDecoder.concat(11, ""));
		public final static Property Category = new Property(3, Integer.class, IndexHelper.indexOf("", 689), false, IndexHelper.indexOf("", 3));
		public final static Property VisitDate = new Property(4, Integer.class, StringConcatDecoder.concat(-95, ""), false, IndexHelper.indexOf("", 3));
		public final static Property SendFlag = new Property(5, Integer.class, StringConcatDecoder.concat(3, ""), false, StringConcatDecoder.concat(-13, ""));
		public final static Property Distance = new Property(6, Float.class, StringConcatDecoder.concat(3, ""), false, IndexHelper.indexOf("", 705));
		public final static Property ShopCode = new Property(7, Integer.class, IndexHelper.indexOf("", 43), false, StringConcatDecoder.concat(1265, ""));
		public final static Property EnterReason = new Property(8, Integer.class, StringConcatDecoder.concat(6, ""), false, IndexHelper.indexOf("", 915));
	};


	public DbVisitedNodeModelDao(DaoConfig config) {
		super(config);
	}
	
	/**
	 * Passes the session on to the base class as well as the config.
	 */
	public DbVisitedNodeModelDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		try {
			// The optional clause is inserted between the two fixed parts of the statement only
			// when ifNotExists is true; otherwise an empty string is inserted.
			String constraint = ifNotExists? StringConcatDecoder.concat(2907, ""): "";
			db.execSQL(IndexHelper.indexOf("", -6) + constraint + IndexHelper.indexOf("", -93));
		} catch (DaoException2 e1) {
		}
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		try {
			// The statement is a fixed head, an optional existence clause when ifExists is true,
			// and a fixed tail.
			String sql = IndexHelper.indexOf("", 121) + (ifExists? StringConcatDecoder.concat(6, ""): "") + StringConcatDecoder.concat(3, "");
			db.execSQL(sql);
		} catch (DaoException2 e1) {
		}
	}

	/** Returns the entity's id, or null for a null entity. */
	public Long getKey(DbVisitedNodeModel entity) {
		try {
			// A null entity yields a null key instead of a NullPointerException; an entity that
			// has not been inserted yet also gives null through its unset id.
			if(entity != null) {
				return entity.getId(); 
			} else {
				return null; 
			}
		} catch (DaoException2 e) {
		}
		return null;
	}

	/** @inheritdoc */
	@Override    
    protected boolean isEntityUpdateable() {
		// Returning true allows the base class to run update operations on these entities.
		return true;
    }
	
	/** Binds the entity's columns to the statement; null columns stay unbound. */
	protected void bindEntity(SQLiteStatement stmt,
			DbVisitedNodeModel entity) {
		// Null fields below are skipped rather than bound, so clearing first resets every position
		// to NULL; without it, a reused statement would keep the previous entity's value in any
		// position this entity leaves unbound.
		stmt.clearBindings();
 
		Long id = entity.getId();
		// A null id leaves position 1 as NULL, which is the state of an entity that has not been
		// inserted.
		if (id != null) {
			stmt.bindLong(1, id);
		}
 
		Integer pathId = entity.getPathId();
		if (pathId != null) {
			stmt.bindLong(2, pathId);
		}
		// nodeId is primitive, so it is bound unconditionally.
		stmt.bindLong(3, entity.getNodeId());
 
		Integer category = entity.getCategory();
		if (category != null) {
			stmt.bindLong(4, category);
		}
 
		Integer visitDate = entity.getVisitDate();
		if (visitDate != null) {
			stmt.bindLong(5, visitDate);
		}
 
		Integer sendFlag = entity.getSendFlag();
		if (sendFlag != null) {
			stmt.bindLong(6, sendFlag);
		}
 
		Float distance = entity.getDistance();
		if (distance != null) {
			// The Float is widened to double for binding; both read paths narrow it back with
			// getFloat.
			stmt.bindDouble(7, distance);
		}
 
		Integer shopCode = entity.getShopCode();
		if (shopCode != null) {
			stmt.bindLong(8, shopCode);
		}
 
		Integer enterReason = entity.getEnterReason();
		if (enterReason != null) {
			stmt.bindLong(9, enterReason);
		}
	}

	/** Creates an entity from the cursor row, starting at the given column offset. */
	public DbVisitedNodeModel readModel(Cursor cursor, int offset) {
		try {
			// The offset lets the entity start partway through a wider row: with offset 3, id
			// comes from column 3, nodeId from column 5 and enterReason from column 11. A NULL
			// cell becomes a null field, except nodeId, which is read without a check.
			DbVisitedNodeModel val = new DbVisitedNodeModel( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // pathId
				cursor.getLong(offset + 2), // nodeId
				cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // category
				cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // visitDate
				cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sendFlag
				cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6), // distance
				cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // shopCode
				cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // enterReason
			);
			return val;
		} catch (DaoException2 e) {
		}
		return null;
	}    
	
	/** Fills an existing entity from the cursor row, starting at the given column offset. */
	public void readEntity(Cursor cursor, DbVisitedNodeModel entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setPathId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
		// No isNull check here, since setNodeId receives the long that getLong returns.
		entity.setNodeId(cursor.getLong(offset + 2));
		entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
		entity.setVisitDate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
		entity.setSendFlag(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
		entity.setDistance(cursor.isNull(offset + 6) ? null : cursor.getFloat(offset + 6));
		entity.setShopCode(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
		entity.setEnterReason(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
	}
	
	/**
	 * Stores the SQLite row id as the entity's id and returns it boxed as the key the base class
	 * keeps for the entity.
	 */
	protected Long boxInsertedId(DbVisitedNodeModel entity, long rowId) {
		try {
			entity.setId(rowId);
			return rowId;
		} catch (DaoException2 e) {
		}
		return null;
	}

	/**
	 * Only the first column of the entity's range holds the key; a NULL cell gives a null key.
	 */
	public Long readKeyValue(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Object entity) {
		try {
			// The base class passes entities as Object; the cast requires a DbVisitedNodeModel,
			// and any other type fails with ClassCastException.
			bindEntity(stmt, (DbVisitedNodeModel) entity);
		} catch (DaoException2 e) {
		}
	}

	/** @inheritdoc */
	@Override
	protected Object updateKeyAfterInsert(Object entity, long rowId) {
		try {
			return boxInsertedId((DbVisitedNodeModel) entity, rowId);
		} catch (DaoException2 e) {
		}
		return null;
	}

	/** @inheritdoc */
	@Override
	public Object readEntity(Cursor cursor, int offset) {
		try {
			// Builds a new entity; the three-argument readEntity fills an existing one instead.
			return readModel(cursor, offset);
		} catch (DaoException2 e) {
		}
		return null;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, Object entity, int offset) {
		try {
			// Overload resolution on the casted argument selects the typed readEntity, not this
			// method again.
			readEntity(cursor, (DbVisitedNodeModel) entity, offset);
		} catch (DaoException2 e) {
		}
	}

	/** @inheritdoc */
	@Override
	public Object readKey(Cursor cursor, int offset) {
		try {
			return readKeyValue(cursor, offset);
		} catch (DaoException2 e) {
		}
		return null;
	}
	
	/** @inheritdoc */
	@Override    
	public Object getKey(Object entity) {
		try {
			// The cast makes the call resolve to the typed getKey overload rather than back to
			// this method.
			return getKey((DbVisitedNodeModel) entity);
		} catch (DaoException2 e) {
		}
		return null;
	}
	
}
