package com.garmenia.db;

import com.garmenia.SetterException;

/**
 * ノードリンクのエンティティ.
 */
public class DbNodeLinkModel {

    /** ノードリンクCID. */
    private Long id;
    /** 開始NID. */
    private long startNodeId;
    /** 終了NID. */
    private long endNodeId;
    /** 拠点ID. */
    private long locationId;
    /** リンク属性. */
    private int linkType;
    /** 距離. */
    private Double distance;

    public DbNodeLinkModel() {
    }

    public DbNodeLinkModel(Long id) {
        this.id = id;
    }

    /**
     * コンストラクタメソッド.
     * 
     * @param id ノードリンクCID
     * @param startNodeId 開始NID
     * @param endNodeId 終了NID
     * @param locationId 拠点ID
     * @param linkType リンク属性
     * @param distance 距離
     */
    public DbNodeLinkModel(Long id, long startNodeId, long endNodeId, long locationId, int linkType, Double distance) {
        this.id = id;
        this.startNodeId = startNodeId;
        this.endNodeId = endNodeId;
        this.locationId = locationId;
        this.linkType = linkType;
        this.distance = distance;
    }

	/**
	 * 距離を取得する.
	 * 
	 * @return distance 距離
	 */
	public Double getDistance() {
		return distance;
	}

	/**
	 * 終了NIDを取得する.
	 * 
	 * @return endNodeId 終了NID
	 */
	public long getEndNodeId() {
		return endNodeId;
	}

	/**
	 * ノードリンクCIDを取得する.
	 * 
	 * @return id ノードリンクCID
	 */
	public Long getId() {
		return id;
	}

	/**
	 * リンク属性を取得する.
	 * 
	 * @return linkType リンク属性
	 */
	public int getLinkType() {
		return linkType;
	}

	/**
	 * 拠点IDを取得する.
	 * 
	 * @return locationId 拠点ID
	 */
	public long getLocationId() {
		return locationId;
	}

	/**
	 * 開始NIDを取得する.
	 * 
	 * @return startNodeId 開始NID
	 */
	public long getStartNodeId() {
		return startNodeId;
	}

    /**
     * 距離を設定する. 
     * 
     * @param distance 距離
     */
    public void setDistance(Double distance) {
        try {
			this.distance = distance;
		} catch (SetterException e) {
		}
    }

    /**
     * 終了NIDを設定する. 
     * 
     * @param endNodeId 終了NID
     */
    public void setEndNodeId(long endNodeId) {
        try {
	        this.endNodeId = endNodeId;
		} catch (SetterException e) {
		}
    }

    /**
     * ノードリンクCIDを設定する. 
     * 
     * @param id ノードリンクCID
     */
    public void setId(Long id) {
        try {
	        this.id = id;
		} catch (SetterException e) {
		}
    }

    /**
     * リンク属性を設定する. 
     * 
     * @param linkType リンク属性
     */
    public void setLinkType(int linkType) {
        try {
			this.linkType = linkType;
		} catch (SetterException e) {
		}
    }

    /**
     * 拠点IDを設定する. 
     * 
     * @param locationId 拠点ID
     */
    public void setLocationId(long locationId) {
        try {
	        this.locationId = locationId;
		} catch (SetterException e) {
		}
    }

    /**
     * 開始NIDを設定する. 
     * 
     * @param startNodeId 開始NID
     */
    public void setStartNodeId(long startNodeId) {
        try {
	        this.startNodeId = startNodeId;
		} catch (SetterException e) {
		}
    }

}
