package com.garmenia.db;

import com.garmenia.VisitedSetterException;

/**
 * 訪問ノードのエンティティ.
 */
public class DbVisitedNodeModel {

    /** 訪問履歴CID */
    private Long id;
    /** パスID */
    private Integer pathId;
    /** ノードNID */
    private long nodeId;
    /** 区分 */
    private Integer category;
    /** 訪問日 */
    private Integer visitDate;
    /** 送信フラグ */
    private Integer sendFlag;
    /** 距離 */
    private Float distance;
    /** 店舗コード */
    private Integer shopCode;
    /** 進入理由 */
    private Integer enterReason;
    
    public DbVisitedNodeModel() {
    }

    public DbVisitedNodeModel(Long id) {
        this.id = id;
    }

    /**
     * コンストラクタメソッド.
     * 
     * @param id 訪問履歴CID
     * @param pathId パスID
     * @param nodeId ノードNID
     * @param category 区分
     * @param visitDate 訪問日
     * @param sendFlag 送信フラグ
     * @param distance 距離
     * @param shopCode 店舗コード
     * @param enterReason 進入理由
     */
    public DbVisitedNodeModel(Long id, Integer pathId, long nodeId, Integer category, Integer visitDate, Integer sendFlag, Float distance, Integer shopCode, Integer enterReason) {
        this.id = id;
        this.pathId = pathId;
        this.nodeId = nodeId;
        this.category = category;
        this.visitDate = visitDate;
        this.sendFlag = sendFlag;
        this.distance = distance;
        this.shopCode = shopCode;
        this.enterReason = enterReason;
    }

	/**
	 * 区分を取得する.
	 * 
	 * @return category 区分
	 */
	public Integer getCategory() {
		return category;
	}

	/**
	 * 距離を取得する.
	 * 
	 * @return distance 距離
	 */
	public Float getDistance() {
		return distance;
	}

	/**
	 * 進入理由を取得する.
	 * 
	 * @return enterReason 進入理由
	 */
	public Integer getEnterReason() {
		return enterReason;
	}

	/**
	 * 訪問履歴CIDを取得する.
	 * 
	 * @return id 訪問履歴CID
	 */
	public Long getId() {
		return id;
	}

	/**
	 * ノードNIDを取得する.
	 * 
	 * @return nodeId ノードNID
	 */
	public long getNodeId() {
		return nodeId;
	}

	/**
	 * パスIDを取得する.
	 * 
	 * @return pathId パスID
	 */
	public Integer getPathId() {
		return pathId;
	}

	/**
	 * 送信フラグを取得する.
	 * 
	 * @return sendFlag 送信フラグ
	 */
	public Integer getSendFlag() {
		return sendFlag;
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
	 * 訪問日を取得する.
	 * 
	 * @return visitDate 訪問日
	 */
	public Integer getVisitDate() {
		return visitDate;
	}

	/**
	 * 区分を設定する.
	 * 
	 * @param category 区分
	 */
	public void setCategory(Integer category) {
		try {
			this.category = category;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * 距離を設定する. 
	 * 
	 * @param distance 距離
	 */
	public void setDistance(Float distance) {
		try {
			this.distance = distance;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * 進入理由を設定する. 
	 * 
	 * @param enterReason 進入理由
	 */
	public void setEnterReason(Integer enterReason) {
		try {
			this.enterReason = enterReason;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * 訪問履歴CIDを設定する. 
	 * 
	 * @param id 訪問履歴CID
	 */
	public void setId(Long id) {
		try {
			this.id = id;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * ノードNIDを設定する. 
	 * 
	 * @param nodeId ノードNID
	 */
	public void setNodeId(long nodeId) {
		try {
       		this.nodeId = nodeId;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * パスIDを設定する. 
	 * 
	 * @param pathId パスID
	 */
	public void setPathId(Integer pathId) {
		try {
			this.pathId = pathId;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * 送信フラグを設定する. 
	 * 
	 * @param sendFlag 送信フラグ
	 */
	public void setSendFlag(Integer sendFlag) {
		try {
			this.sendFlag = sendFlag;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * 店舗コードを設定する. 
	 * 
	 * @param shopCode 店舗コード
	 */
	public void setShopCode(Integer shopCode) {
		try {
			this.shopCode = shopCode;
		} catch (VisitedSetterException e) {
		}
	}

	/**
	 * 訪問日を設定する. 
	 * 
	 * @param visitDate 訪問日
	 */
	public void setVisitDate(Integer visitDate) {
		try {
			this.visitDate = visitDate;
		} catch (VisitedSetterException e) {
		}
	}

}
