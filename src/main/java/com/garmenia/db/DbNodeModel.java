package com.garmenia.db;

import com.garmenia.NodeSetterException;

/**
 * ノードのエンティティ.
 */
public class DbNodeModel {

    /** ID */
    private Long id;
    /** ノードID */
    private long nodeId;
    /** 地図ID */
    private Long mapId;
    /** 店舗コード */
    private Integer shopCode;
    /** 区分 */
    private int category;
    /** 拠点 */
    private long locationId;
    /** ノード種別 */
	private int nodeType;
	/** デバイス種別 */
	private Integer deviceType;
    
    public DbNodeModel() {
    }

    public DbNodeModel(Long id) {
        this.id = id;
    }

    public DbNodeModel(Long id, long nodeId, Long mapId, Integer shopCode, int category, long locationId, int nodeType, Integer deviceType) {
        this.id = id;
        this.nodeId = nodeId;
        this.mapId = mapId;
        this.shopCode = shopCode;
        this.category = category;
        this.locationId = locationId;
        this.nodeType = nodeType;
        this.deviceType = deviceType;
    }

	/**
	 * 区分を取得する.
	 * 
	 * @return category 区分
	 */
	public int getCategory() {
		return category;
	}

	/**
	 * デバイス種別を取得する.
	 * 
	 * @return deviceType デバイス種別
	 */
	public Integer getDeviceType() {
		return deviceType;
	}

	/**
	 * IDを取得する.
	 * 
	 * @return id ID
	 */
	public Long getId() {
		return id;
	}

	/**
	 * 拠点を取得する.
	 * 
	 * @return locationId 拠点
	 */
	public long getLocationId() {
		return locationId;
	}

	/**
	 * 地図IDを取得する.
	 * 
	 * @return mapId 地図ID
	 */
	public Long getMapId() {
		return mapId;
	}

	/**
	 * ノードIDを取得する.
	 * 
	 * @return nodeId ノードID
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * ノード種別を取得する.
	 * 
	 * @return nodeType ノード種別
	 */
	public int getNodeType() {
		return nodeType;
	}

	/**
	 * 店舗コードを取得する.
	 * 
	 * @return shopCode 店舗コード
	 */
	public Integer getShopCode() {
		return shopCode;
	}

	/**
	 * 区分を設定する.
	 * 
	 * @param category 区分
	 */
	public void setCategory(int category) {
		try {
			this.category = category;
		} catch (NodeSetterException e) {
		}
	}

	/**
	 * デバイス種別を設定する.
	 * 
	 * @param deviceType
	 *            デバイス種別
	 */
	public void setDeviceType(Integer deviceType) {
		try {
			this.deviceType = deviceType;
		} catch (NodeSetterException e) {
		}
	}

	/**
	 * IDを設定する.
	 * 
	 * @param id
	 *            ID
	 */
    public void setId(Long id) {
        try {
            this.id = id;
		} catch (NodeSetterException e) {
		}
    }

    /**
     * 拠点を設定する.
     * 
     * @param locationId 拠点
     */
    public void setLocationId(long locationId) {
        try {
	        this.locationId = locationId;
		} catch (NodeSetterException e) {
		}
    }

    /**
     * 地図IDを設定する.
     * 
     * @param mapId
     *            地図ID
     */
    public void setMapId(Long mapId) {
        try {
	        this.mapId = mapId;
		} catch (NodeSetterException e) {
		}
    }

    /**
     * ノードIDを設定する.
     * 
     * @param nodeId ノードID
     */
    public void setNodeId(long nodeId) {
        try {
	        this.nodeId = nodeId;
		} catch (NodeSetterException e) {
		}
    }

    /**
     * ノード種別を設定する.
     * 
     * @param nodeType ノード種別
     */
	public void setNodeType(int nodeType) {
        try {
			this.nodeType = nodeType;
		} catch (NodeSetterException e) {
		}
	}

	/**
	 * 店舗コードを設定する.
	 * 
	 * @param shopCode
	 *            店舗コード
	 */
	public void setShopCode(Integer shopCode) {
		try {
			this.shopCode = shopCode;
		} catch (NodeSetterException e) {
		}
	}

}
