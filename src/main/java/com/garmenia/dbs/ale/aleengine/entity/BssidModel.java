package com.garmenia.dbs.ale.aleengine.entity;

import com.garmenia.BssidModelException;

import java.sql.Timestamp;

/**
 * Wi-Fi APのBSSID情報を取得
 */
public class BssidModel {
	/** 行番号 */
	private Long seq;
	/** BSSID */
	private String bssid;
	/** 計測ノードID */
	private int nodeId = -1;
	/** フロアID */
	private Integer locationId;
	/** 退店判定の閾値 */
	private double leaveShopTh = 0;
	/** 閾値１ */
	private double th1 = 0;
	/** 閾値２ */
	private double th2 = 0;
	/** 閾値３ */
	private double th3 = 0;
	/** 作成日時 */
	private Timestamp createDate;
	/** 更新日時 */
	private Timestamp updateDate;
	/**
	 * デフォルトコンストラクタ
	 */
	public BssidModel() {
	}
	/**
	 * コンストラクタ.
	 * @param seq 行番号
	 * @param bssid BSSID
	 * @param nodeId 計測ノードID
	 * @param locationId フロアID
	 * @param leaveShopTh 退店判定の閾値
	 * @param th1 閾値１
	 * @param th2 閾値２
	 * @param th3 閾値３
	 */
	public BssidModel(Long seq, String bssid, int nodeId, int locationId,
			double leaveShopTh, double th1, double th2, double th3) {
		this.seq = seq;
		this.bssid = bssid;
		this.nodeId = nodeId;
		this.locationId = locationId;
		this.leaveShopTh = leaveShopTh;
		this.th1 = th1;
		this.th2 = th2;
		this.th3 = th3;
	}
	/**
	 * BSSIDを取得.
	 * @return bssid
	 */
	public String getBssid() {
		return bssid;
	}
	/**
	 * 作成日時を取得.
	 * @return createDate
	 */
	public Timestamp getCreateDate()
	{
		return createDate;
	}
	/**
	 * 退店判定の閾値を取得.
	 * @return leaveShopTh
	 */
	public double getLeaveShopTh() {
		return leaveShopTh;
	}
	/**
	 * フロアIDを取得.
	 * @return locationId
	 */
	public Integer getLocationId() {
		return locationId;
	}
	/**
	 * 計測ノードIDを取得.
	 * @return nodeId
	 */
	public int getNodeId() {
		return nodeId;
	}
	/**
	 * 行番号を取得.
	 * @return seq
	 */
	public Long getSeq() {
		return seq;
	}
	/**
	 * 閾値１を取得.
	 * @return th1
	 */
	public double getTh1() {
		return th1;
	}
	/**
	 * 閾値２を取得.
	 * @return th2
	 */
	public double getTh2() {
		return th2;
	}
	/**
	 * 閾値３を取得.
	 * @return th3
	 */
	public double getTh3() {
		return th3;
	}
	/**
	 * 更新日時を取得.
	 * @return updateDate
	 */
	public Timestamp getUpdateDate()
	{
		return updateDate;
	}
	/**
	 * BSSIDを設定.
	 * @param bssid
	 */
	public void setBssid(String bssid) {
		try {
			this.bssid = bssid;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 作成日時を設定.
	 * @param createDate
	 */
	public void setCreateDate(Timestamp createDate)
	{
		try {
			this.createDate = createDate;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 退店判定の閾値を設定.
	 * @param leaveShpTh
	 */
	public void setLeaveShopTh(double leaveShpTh) {
		try {
			this.leaveShopTh = leaveShpTh;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * フロアIDを設定.
	 * @param locationId
	 */
	public void setLocationId(Integer locationId) {
		try {
			this.locationId = locationId;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 計測ノードIDを設定.
	 * @param nodeId
	 */
	public void setNodeId(int nodeId) {
		try {
			this.nodeId = nodeId;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 行番号を設定.
	 * @param seq
	 */
	public void setSeq(Long seq) {
		try {
			this.seq = seq;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 閾値１を設定.
	 * @param th1
	 */
	public void setTh1(double th1) {
		try {
			this.th1 = th1;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 閾値２を設定.
	 * @param th2
	 */
	public void setTh2(double th2) {
		try {
			this.th2 = th2;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 閾値３を設定.
	 * @param th3
	 */
	public void setTh3(double th3) {
		try {
			this.th3 = th3;
		} catch (BssidModelException ignore) {
		}
	}
	/**
	 * 更新日時を設定.
	 * @param updateDate
	 */
	public void setUpdateDate(Timestamp updateDate)
	{
		try {
			this.updateDate = updateDate;
		} catch (BssidModelException ignore) {
		}
	}
}
