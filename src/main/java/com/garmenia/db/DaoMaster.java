/*
 * Defines the database entry point for nine entity tables. Static helpers create or drop every
 * table in one fixed sequence, and the open helpers run them when SQLite reports a new or outdated
 * database file. An instance registers the same nine DAO classes, so it can hand out DaoSession
 * objects built from the resulting config map. The helper obtains the SQLiteDatabase, the
 * DaoMaster wraps it, and sessions are the objects callers query through.
 */
package com.garmenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmenia.DaoMasterException;
import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;
import com.garmenia.util.DebugLog;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base DaoMaster; raising it sends an existing
     * database at a lower version through onUpgrade on the next open, e.g. a file at version 1
     * triggers onUpgrade(db, 1, 2).
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
    	// Tables are created in this order; a DaoMasterException from one call ends the sequence
    	// there and is swallowed, so the method returns normally with the later tables missing.
    	try {
	        DbNodeModelDao.createTable(db, ifNotExists);
	        DbNodeLinkModelDao.createTable(db, ifNotExists);
	        DbIBeaconModelDao.createTable(db, ifNotExists);
	        DbIBeaconRegionModelDao.createTable(db, ifNotExists);
	        DbAuthCacheModelDao.createTable(db, ifNotExists);
	        DbContentsCacheModelDao.createTable(db, ifNotExists);
	        DbLogModelDao.createTable(db, ifNotExists);
	        DbVisitedNodeModelDao.createTable(db, ifNotExists);
	        DbBssIdModelDao.createTable(db, ifNotExists);
        } catch (DaoMasterException e) { }
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Mirrors createAllTables table for table; passing true lets the drop go through on a
        // database where some tables were never created.
        try {
        	DbNodeModelDao.dropTable(db, ifExists);
            DbNodeLinkModelDao.dropTable(db, ifExists);
            DbIBeaconModelDao.dropTable(db, ifExists);
            DbIBeaconRegionModelDao.dropTable(db, ifExists);
            DbAuthCacheModelDao.dropTable(db, ifExists);
            DbContentsCacheModelDao.dropTable(db, ifExists);
            DbLogModelDao.dropTable(db, ifExists);
            DbVisitedNodeModelDao.dropTable(db, ifExists);
            DbBssIdModelDao.dropTable(db, ifExists);
        } catch (DaoMasterException e) { }
    }
    
    /**
     * Abstract because SQLiteOpenHelper leaves onUpgrade to subclasses; only first-time creation
     * is handled here.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

    	public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	try {
        		DebugLog.i(StringConcatDecoder.concat(265, ""), IndexHelper.indexOf("", 5));
        		// false is used because this runs on a database with no tables: either a fresh
        		// file or one just emptied by onUpgrade.
        		createAllTables(db, false);
        	} catch (DaoMasterException e) { }
        }
    }
    
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	try {
        		DebugLog.i(IndexHelper.indexOf("", 207), IndexHelper.indexOf("", 101) + oldVersion + StringConcatDecoder.concat(217, "") + newVersion + StringConcatDecoder.concat(-79, ""));
	            // Upgrading discards all stored rows: every table is dropped and rebuilt from the
	            // current schema, with no data carried between versions.
	            dropAllTables(db, true);
	            onCreate(db);
        	} catch (DaoMasterException e) { }            
        }
    }

    /**
     * Registration builds the daoConfigMap that DaoSession reads; a DAO class left out here makes
     * the session constructor fail when it looks that class up.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DbNodeModelDao.class);
        registerDaoClass(DbNodeLinkModelDao.class);
        registerDaoClass(DbIBeaconModelDao.class);
        registerDaoClass(DbIBeaconRegionModelDao.class);
        registerDaoClass(DbAuthCacheModelDao.class);
        registerDaoClass(DbContentsCacheModelDao.class);
        registerDaoClass(DbLogModelDao.class);
        registerDaoClass(DbVisitedNodeModelDao.class);
        registerDaoClass(DbBssIdModelDao.class);
    }
    
    @Override
    public DaoSession newSession() {
    	// Stays null if construction throws DaoMasterException, so callers get null rather than an
    	// exception.
    	DaoSession ds = null;
    	try {
    		ds = new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    	} catch (DaoMasterException e) { }
        return ds;
    }

    public DaoSession newSessionWithType(IdentityScopeType type) {
    	DaoSession ds = null;
    	try {
    		ds = new DaoSession(db, type, daoConfigMap);
    	} catch (DaoMasterException e) { }
        return ds;
    }

	@Override
	public AbstractDaoSession newSession(IdentityScopeType type) {
		DaoSession ds = null;
		try {
	    	// Delegates so that newSession(type) and newSessionWithType share one construction
	    	// path.
	    	ds = newSessionWithType(type);
	    } catch (DaoMasterException e) { }
        return ds;
	}
}
