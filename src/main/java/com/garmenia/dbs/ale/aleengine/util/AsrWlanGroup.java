package com.garmenia.dbs.ale.aleengine.util;

import com.garmenia.dbs.ale.service.sensor.AsWlanScanResult;
import com.garmenia.GroupException;

import java.util.LinkedList;
import java.util.List;

/**
 * BSSID ごとに AsWlanScanResult をまとめるクラス
 * @see AsWlanScanResult
 */
public class AsrWlanGroup implements Comparable {
	/** ノード ID */
	private int nodeId = AleConstant.ALE_NODE_ID_INDETERMINABLE;
	/** BSSID */
	private String bssid;
	/** WLAN スキャン結果リスト　*/
	private List<AsWlanScanResult> asrs = new LinkedList<AsWlanScanResult>();
	/** 平均の RSSI 値 */
	private double averageRssi;
	/** 最大 RSSI 値 */
	private double maxRssi;
	/**
	 * WLAN スキャン結果リストの RSSI 値の平均を取得します。
	 * @return 平均したRSSI 値を double で返します。
	 */
	public double getAverageRssi() {
		return averageRssi;
	}
	/**
	 * WLAN スキャン結果リストの BSSID を取得します。
	 * @return BSSID を String で返します。
	 */
	public String getBssid() {
		return bssid;
	}
	/**
	 * WLAN スキャン結果リストの最大 RSSI値を取得します。
	 * @return 最大 RSSI値を double で返します。
	 */
	public double getMaxRssi() {
		return maxRssi;
	}
	/**
	 * ノード ID を取得します。
	 * @return ノード ID値
	 */
	public int getNodeId() {
		return nodeId;
	}
	/**
	 * WLAN スキャン結果リストを取得します。
	 * @return WLAN スキャン結果リストを {@link List} で返します。
	 */
	public List<AsWlanScanResult> getAsrs() {
		return asrs;
	}
	/**
	 * 平均 RSSI 値をセットします。
	 * @param averageRssi 平均 RSSI 値
	 */
	public void setAverageRssi(double averageRssi) {
		try {
			this.averageRssi = averageRssi;
		} catch(GroupException e) {
		}
	}
	/**
	 * BSSID をセットします。BSSID は String で指定します。
	 * @param bssid BSSID 
	 */
	public void setBssid(String bssid) {
		try {
			this.bssid = bssid;
		} catch(GroupException e) {
		}
	}
	/**
	 * 最大 RSSI 値をセットします。
	 * @param maxRssi 最大 RSSI 値
	 */
	public void setMaxRssi(double maxRssi) {
		try {
			this.maxRssi = maxRssi;
		} catch(GroupException e) {
		}
		
	}
	/**
	 * ノード ID をセットします。
	 * @param nodeId ノード ID値
	 */
	public void setNodeId(int nodeId) {
		try {
			this.nodeId = nodeId;
		} catch(GroupException e) {
		}
	}
	/**
	 * WLAN スキャン結果リストをセットします。
	 * @param asrs WLAN スキャン結果リスト
	 */
	public void setAsrs(List<AsWlanScanResult> asrs) {
		try {
			this.asrs = asrs;
		} catch(GroupException e) {
		}
	}
	/**
	 * WLAN スキャン結果リストから平均 RSSI 値と最大 RSSI 値を再計算します。
	 */
	public void refleshRssiValues() {
		try {
			//平均 RSSI値をセットします。
			averageRssi = 0;
			for(AsWlanScanResult a : asrs) {
				averageRssi += a.getRssi();
			}
			averageRssi /= asrs.size();
			//最大 RSSI 値をセットします。
			maxRssi = averageRssi;
			for(AsWlanScanResult a : asrs) {
				maxRssi = Math.max(maxRssi, a.getRssi());
			}
		} catch(GroupException e) {
		}
	}
	/**
	 * 平均 RSSI 値の降順、次にノード ID の降順で比較します。
	 * @param another 比較対象の AsrWlanGroup
	 */
	public int compareTo(AsrWlanGroup another) {
		//平均 RSSI 値を比較します。
		double dltRssi = another.averageRssi - averageRssi;
		if(dltRssi > 0) {
			return 1;
		} 
		if(dltRssi < 0) {
			return -1;
		}
		//nodeID を比較します。
		return another.nodeId - this.nodeId;
	}
	@Override
	public int compareTo(Object object) {
		try {
			AsrWlanGroup another = (AsrWlanGroup)object;
			return this.compareTo(another);
		} catch( GroupException e ) {
		}
		return 0;
	}
}
