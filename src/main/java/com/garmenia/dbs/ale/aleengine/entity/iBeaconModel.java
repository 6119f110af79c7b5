/*
 * Read-only record of an iBeacon: the node ID it is attached to, plus its UUID, major and minor,
 * exposed only through getters.
 */
package com.garmenia.dbs.ale.aleengine.entity;

/**
 * ノードに設置された iBeacon
 */
public class iBeaconModel {
	/** 計測ノードID */
	private int nodeId;
	/** UUID */
	private String uuid;
	/** Major */
	private int major;
	/** Minor */
	private int minor;

	public int getNodeId() {
		return nodeId;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
