/*
 * Declares the operations an ALE engine exposes: initialization and an enable switch, listener
 * registration, rebuilding its data from an AleModel or AleMeshModel, feeding timestamped input
 * events, and querying visited node records, geo information and mesh image information.
 */
package com.garmenia.dbs.ale.aleengine;

import com.garmenia.dbs.ale.aleengine.data.AleGeoInfo;
import com.garmenia.dbs.ale.aleengine.data.AleInputEvent;
import com.garmenia.dbs.ale.aleengine.entity.AleMeshModel;
import com.garmenia.dbs.ale.aleengine.entity.AleModel;
import com.garmenia.dbs.ale.common.util.AleMeshUtil;
import com.garmenia.dbs.ale.service.entity.VisitedNodeModel;

import java.io.IOException;
import java.util.List;

public interface IAleEngine {

    /**
     * Initialization can fail with IOException, which callers must handle.
     */
    public void initialize() throws IOException;
    public boolean isEnable();
    public void setEnable(boolean enable);
    /**
     * Registration and unregistration each report a boolean result to the caller.
     */
    public boolean registerAleEngineListeners(AleEngine.IAleEngineListener listener);
    public boolean unregisterAleEngineListeners(AleEngine.IAleEngineListener listener);
    public void recreateAleDb(AleModel aleModel);
    public void recreateAleMeshDb(AleMeshModel aleMeshModel);
    /**
     * The current time is passed in by the caller here and in forceChangeNode rather than read
     * inside the engine.
     */
    public void feedAleInputEvent(AleInputEvent event, long currentTime);
    public boolean forceChangeNode(int nodeId, long currentTime);
    public void setDecisionOffset(int decisionOffet);
    /**
     * Takes the send flag as a boolean.
     */
    public List<VisitedNodeModel> findVisitedNodeModelsBySendFlag(boolean sendFlag);
    public int updateSendFlagOfVisitedNodeModels();
    public AleGeoInfo getAleGeoInfo();
    public VisitedNodeModel getCurrentVisitedNodeModel();
    public VisitedNodeModel getLastVisitedNodeModel();
    /**
     * The time window is given in minutes.
     */
    public double getSumDistance(int minutes);
    public int getVisitedShopNodeCounts();
    public void clearBtLEScanData();
    public AleMeshUtil.AleMeshImageInfo getAleMeshImageInfo();
    public void setIndoorOnlyMode(int aleIndoorOnlyMode);
    /**
     * Takes the card's IDm and PMm values as longs and returns a boolean result.
     */
    public boolean onTouchFelica(long idm, long pmm);

}
