/*
 * Plain mutable record of one node visit on a path: path and node ids, node category, visit time,
 * distance, shop code, entry reason, a send flag and a sequence number. Values go in through
 * either constructor or the setters and come out through the getters, with no checks or derived
 * values.
 */
package com.garmenia.dbs.ale.service.entity;

import com.garmenia.dbs.ale.aleengine.data.NodeCategory;
import com.garmenia.ModelException;

import java.util.Date;

public class VisitedNodeModel {

    /**
     * Boxed so that it can stay null. Neither constructor sets it, so it remains null until setSeq
     * is called.
     */
    private Long seq;
    private int pathId;
    private int nodeId;
    private NodeCategory category;
    private Date visitDate;
    /**
     * Starts false in both constructors. Only setSeq and setSendFlag are left to be called after
     * the full constructor.
     */
    private boolean sendFlag;

    private double distance;
    private long shopCode;
    private int enterReason;

    /**
     * The no-argument form uses -1 for shopCode and enterReason and 0 for ids and distance.
     * Category, visitDate and seq stay null.
     */
    public VisitedNodeModel() {
        this.pathId = 0;
        this.nodeId = 0;
        this.sendFlag = false;
        this.distance = 0;
        this.shopCode = -1;
        this.enterReason = -1;
    }

    /**
     * @param pathId パスID
     * @param nodeId 通過したノードID
     * @param category ノードカテゴリ
     * @param visitDate 通過日時
     * @param distance 距離
     * @param shopCode 通過したShopID
     * @param enterReason ノードへ入った理由
     */
    public VisitedNodeModel(int pathId, int nodeId, NodeCategory category, Date visitDate, double distance,
                            long shopCode, int enterReason) {
        // Stores every argument as given without validation. sendFlag keeps its default false and
        // seq stays null.
        this.pathId = pathId;
        this.nodeId = nodeId;
        this.category = category;
        this.visitDate = visitDate;
        this.distance = distance;
        this.shopCode = shopCode;
        this.enterReason = enterReason;
    }

    public NodeCategory getCategory() {
        return this.category;
    }

    public double getDistance() {
        return this.distance;
    }

    public int getEnterReason() {
        return this.enterReason;
    }

    public int getNodeId() {
        return this.nodeId;
    }

    public int getPathId() {
        return this.pathId;
    }

    public boolean getSendFlag() {
        return this.sendFlag;
    }

    /**
     * Returns null when no sequence number has been assigned.
     */
    public Long getSeq() {
        return this.seq;
    }

    /**
     * The value is -1 when the object was built with the no-argument constructor and the shop code
     * was never set.
     */
    public long getShopCode() {
        return this.shopCode;
    }

    public Date getVisitDate() {
        return this.visitDate;
    }

    public void setCategory(NodeCategory category) {
        try {
            this.category = category;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setDistance(double distance) {
        try {
            this.distance = distance;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setEnterReason(int enterReason) {
        try {
            this.enterReason = enterReason;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setNodeId(int nodeId) {
        try {
            this.nodeId = nodeId;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setPathId(int pathId) {
        try {
            this.pathId = pathId;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setSendFlag(boolean sendFlag) {
        try {
            this.sendFlag = sendFlag;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setSeq(Long seq) {
        try {
            this.seq = seq;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    public void setShopCode(long shopCode) {
        try {
            this.shopCode = shopCode;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }

    /**
     * Stores the caller's Date reference as is.
     */
    public void setVisitDate(Date visitDate) {
        try {
            this.visitDate = visitDate;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ModelException e) { }
        // CHECKER ON
    }
}
