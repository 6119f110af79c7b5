package com.garmenia.dbs.ale.aleengine.entity;

import com.garmenia.AleModelException;

import java.util.List;

public class AleModel {
	/** iBeacon */
	private List<iBeaconModel> ibeaconInfo;
	/** ノードデータ */
	private List<NodeModel> node;
	/** エッジ情報 */
	private List<NodeLinkModel> nodeLink;
	/** Wi-Fi APのBSSID情報 */
	private List<BssidModel> wlanInfo;

	/**
	 * iBeaconを取得
	 * @return ibeaconInfo
	 */
	public List<iBeaconModel> getIbeaconInfo() {
		return ibeaconInfo;
	}
	/**
	 * ノードデータを取得
	 * @return node
	 */
	public List<NodeModel> getNode() {
		return node;
	}
	/**
	 * エッジ情報を取得
	 * @return nodeLink
	 */
	public List<NodeLinkModel> getNodeLink() {
		return nodeLink;
	}
	/**
	 * Wi-Fi APのBSSID情報を取得
	 * @return wlanInfo
	 */
	public List<BssidModel> getWlanInfo() {
		return wlanInfo;
	}
	/**
	 * iBeaconを設定
	 * @param ibeaconInfo
	 */
	public void setIbeaconInfo(List<iBeaconModel> ibeaconInfo) {
		try {
			this.ibeaconInfo = ibeaconInfo;
		} catch (AleModelException ignore) {
		}
	}
	/**
	 * ノードデータを設定
	 * @param node
	 */
	public void setNode(List<NodeModel> node) {
		try {
			this.node = node;
		} catch (AleModelException ignore) {
		}
	}
	/**
	 * エッジ情報を設定
	 * @param nodeLink
	 */
	public void setNodeLink(List<NodeLinkModel> nodeLink) {
		try {
			this.nodeLink = nodeLink;
		} catch (AleModelException ignore) {
		}
	}
	/**
	 * Wi-Fi APのBSSID情報を設定
	 * @param wlanInfo
	 */
	public void setWlanInfo(List<BssidModel> wlanInfo) {
		try {
			this.wlanInfo = wlanInfo;
		} catch (AleModelException ignore) {
		}
	}

}
