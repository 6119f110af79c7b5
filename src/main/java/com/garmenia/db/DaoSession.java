/*
 * Holds one session's DAO objects for the nine entity types. The constructor copies each DAO's
 * config out of the map built by DaoMaster and gives the copy an identity scope of the requested
 * type. It then builds the DAO on that copy with this session as owner and registers it under its
 * entity class, so the base session's generic entity methods dispatch to it. Getters hand out the
 * same DAO instances for the session's lifetime, and clear empties all the scopes together.
 */
package com.garmenia.db;

import android.database.sqlite.SQLiteDatabase;

import com.garmenia.DaoSessionException;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each holds this session's identity scope, which
     * clear reaches through these fields.
     */
    private final DaoConfig nodeConfig;
    private final DaoConfig nodeLinkConfig;
    private final DaoConfig iBeaconConfig;
    private final DaoConfig iBeaconRegionConfig;
    private final DaoConfig authCacheConfig;
    private final DaoConfig contentsCacheConfig;
    private final DaoConfig logConfig;
    private final DaoConfig visitedNodeConfig;
    private final DaoConfig bssIdConfig;

    /**
     * Created once in the constructor and shared by every caller of the matching getter.
     */
    private final DbNodeModelDao nodeDao;
    private final DbNodeLinkModelDao nodeLinkDao;
    private final DbIBeaconModelDao iBeaconDao;
    private final DbIBeaconRegionModelDao iBeaconRegionDao;
    private final DbAuthCacheModelDao authCacheDao;
    private final DbContentsCacheModelDao contentsCacheDao;
    private final DbLogModelDao logDao;
    private final DbVisitedNodeModelDao visitedNodeDao;
    private final DbBssIdModelDao bssIdDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope private to this session; initializing the master's
        // shared config instead would make all sessions share one entity cache. A missing map
        // entry makes get return null and the clone call throw.
        nodeConfig = daoConfigMap.get(DbNodeModelDao.class).clone();
        nodeConfig.initIdentityScope(type);

        nodeLinkConfig = daoConfigMap.get(DbNodeLinkModelDao.class).clone();
        nodeLinkConfig.initIdentityScope(type);

        iBeaconConfig = daoConfigMap.get(DbIBeaconModelDao.class).clone();
        iBeaconConfig.initIdentityScope(type);

        iBeaconRegionConfig = daoConfigMap.get(DbIBeaconRegionModelDao.class).clone();
        iBeaconRegionConfig.initIdentityScope(type);

        authCacheConfig = daoConfigMap.get(DbAuthCacheModelDao.class).clone();
        authCacheConfig.initIdentityScope(type);

        contentsCacheConfig = daoConfigMap.get(DbContentsCacheModelDao.class).clone();
        contentsCacheConfig.initIdentityScope(type);

        logConfig = daoConfigMap.get(DbLogModelDao.class).clone();
        logConfig.initIdentityScope(type);

        visitedNodeConfig = daoConfigMap.get(DbVisitedNodeModelDao.class).clone();
        visitedNodeConfig.initIdentityScope(type);

        bssIdConfig = daoConfigMap.get(DbBssIdModelDao.class).clone();
        bssIdConfig.initIdentityScope(type);

        // DAOs are built only after every config has had its scope set up, so each DAO is handed a
        // fully prepared config.
        nodeDao = new DbNodeModelDao(nodeConfig, this);
        nodeLinkDao = new DbNodeLinkModelDao(nodeLinkConfig, this);
        iBeaconDao = new DbIBeaconModelDao(iBeaconConfig, this);
        iBeaconRegionDao = new DbIBeaconRegionModelDao(iBeaconRegionConfig, this);
        authCacheDao = new DbAuthCacheModelDao(authCacheConfig, this);
        contentsCacheDao = new DbContentsCacheModelDao(contentsCacheConfig, this);
        logDao = new DbLogModelDao(logConfig, this);
        visitedNodeDao = new DbVisitedNodeModelDao(visitedNodeConfig, this);
        bssIdDao = new DbBssIdModelDao(bssIdConfig, this);

        // Maps each entity class to its DAO, so base-session calls such as insert or load, given
        // an entity object or class, reach the right table.
        registerDao(DbNodeModel.class, nodeDao);
        registerDao(DbNodeLinkModel.class, nodeLinkDao);
        registerDao(DbIBeaconModel.class, iBeaconDao);
        registerDao(DbIBeaconRegionModel.class, iBeaconRegionDao);
        registerDao(DbAuthCacheModel.class, authCacheDao);
        registerDao(DbContentsCacheModel.class, contentsCacheDao);
        registerDao(DbLogModel.class, logDao);
        registerDao(DbVisitedNodeModel.class, visitedNodeDao);
        registerDao(DbBssIdModel.class, bssIdDao);
    }
    
    /**
     * Empties the nine identity scopes, so entities cached by this session are forgotten and later
     * loads go back to the database; stored rows are untouched. A DaoSessionException stops the
     * sequence and is swallowed, leaving the later scopes as they were.
     */
    public void clear() {
    	try {
	        nodeConfig.getIdentityScope().clear();
	        nodeLinkConfig.getIdentityScope().clear();
	        iBeaconConfig.getIdentityScope().clear();
	        iBeaconRegionConfig.getIdentityScope().clear();
	        authCacheConfig.getIdentityScope().clear();
	        contentsCacheConfig.getIdentityScope().clear();
	        logConfig.getIdentityScope().clear();
	        visitedNodeConfig.getIdentityScope().clear();
	        bssIdConfig.getIdentityScope().clear();
    	} catch (DaoSessionException e) { }
    }

    /**
     * Returns the same instance on every call; no new DAO is created.
     */
    public DbNodeModelDao getDbNodeModelDao() {
        return nodeDao;
    }

    public DbNodeLinkModelDao getDbNodeLinkModelDao() {
        return nodeLinkDao;
    }

    public DbIBeaconModelDao getDbIBeaconModelDao() {
        return iBeaconDao;
    }

    public DbIBeaconRegionModelDao getDbIBeaconRegionModelDao() {
        return iBeaconRegionDao;
    }

    public DbAuthCacheModelDao getDbAuthCacheModelDao() {
        return authCacheDao;
    }

    public DbContentsCacheModelDao getDbContentsCacheModelDao() {
        return contentsCacheDao;
    }

    public DbLogModelDao getDbLogModelDao() {
        return logDao;
    }

    public DbVisitedNodeModelDao getDbVisitedNodeModelDao() {
        return visitedNodeDao;
    }

    public DbBssIdModelDao getDbBssIdModelDao() {
        return bssIdDao;
    }

}
