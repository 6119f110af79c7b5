/*
 * Holds one directed edge of the node graph: start and end node IDs, optional references to the
 * matching NodeModel objects, the edge distance, a link type and a floor ID. The IDs and the node
 * models are stored in separate fields, and no setter or constructor keeps them in step. A caller
 * that changes an ID must change the matching model itself. toString reduces the edge to start ID,
 * end ID and distance.
 */
package com.garmenia.dbs.ale.aleengine.entity;

import com.garmenia.IndexHelper;
import com.garmenia.NodeLinkModelException;

/**
 * エッジ情報を取得
 */
public class NodeLinkModel {
	/** 行番号 */
	private Long seq;
	/** 開始ノードID */
	private int startNodeId = -1;
	/** 終了ノードID */
	private int endNodeId = -1;
	/** 開始ノードモデル */
	private NodeModel startNodeModel;
	/** 終了ノードモデル */
	private NodeModel endNodeModel;
	/** エッジの距離 */
	private double distance = 0.0;
	/** エッジの種類 */
	private int linkType = 0;
	/** フロアID */
	private Integer locationId;

	/**
	 * デフォルトコンストラクタ。
	 */
	public NodeLinkModel() {
	}

	/**
	 * Fills both IDs, the distance and both node models in one step. linkType keeps its default 0
	 * and locationId stays null, so they need their own setters.
	 */
	public NodeLinkModel(Long seq, int startNodeId, int endNodeId,
			double distance, NodeModel startNodeModel, NodeModel endNodeModel) {
		this.seq = seq;
		this.startNodeId = startNodeId;
		this.endNodeId = endNodeId;
		this.distance = distance;
		this.startNodeModel = startNodeModel;
		this.endNodeModel = endNodeModel;
	}

	/**
	 * エッジの距離を取得
	 * @return distance
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * 終了ノードIDを取得
	 * @return endNodeId
	 */
	public int getEndNodeId() {
		return endNodeId;
	}

	/**
	 * 終了ノードモデルを取得
	 * @return endNodeModel
	 */
	public NodeModel getEndNodeModel() {
		return endNodeModel;
	}

	/**
	 * エッジの種類を取得
	 * @return linkType
	 */
	public int getLinkType() {
		return linkType;
	}

	/**
	 * フロアIDを取得
	 * @return locationId
	 */
	public Integer getLocationId() {
		return locationId;
	}

	/**
	 * 行番号を取得
	 * @return seq
	 */
	public Long getSeq() {
		return seq;
	}

	/**
	 * 開始ノードIDを取得
	 * @return startNodeId
	 */
	public int getStartNodeId() {
		return startNodeId;
	}

	/**
	 * 開始ノードモデルを取得
	 * @return startNodeModel
	 */
	public NodeModel getStartNodeModel() {
		return startNodeModel;
	}

	/**
	 * エッジの距離を設定
	 * @param distance
	 */
	public void setDistance(double distance) {
		try {
			this.distance = distance;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * 終了ノードIDを設定
	 * @param endNodeId 終了ノードID
	 */
	public void setEndNodeId(int endNodeId) {
		// Only the ID changes here, and endNodeModel keeps pointing at whatever node it held
		// before.
		try {
			this.endNodeId = endNodeId;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * 終了ノードモデルを設定
	 * @param endNodeModel 
	 */
	public void setEndNodeModel(NodeModel endNodeModel) {
		try {
			this.endNodeModel = endNodeModel;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * エッジの種類を設定
	 * @param linkType
	 */
	public void setLinkType(int linkType) {
		try {
			this.linkType = linkType;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * フロアIDを設定
	 * @param locationId
	 */
	public void setLocationId(Integer locationId) {
		try {
			this.locationId = locationId;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * 行番号を設定
	 * @param seq
	 */
	public void setSeq(Long seq) {
		try {
			this.seq = seq;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * 開始ノードIDを設定
	 * @param startNodeId
	 */
	public void setStartNodeId(int startNodeId) {
		try {
			this.startNodeId = startNodeId;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * 開始ノードモデルを設定
	 * @param startNodeModel
	 */
	public void setStartNodeModel(NodeModel startNodeModel) {
		// Like the other setters, this does not touch startNodeId, which may then differ from the
		// model's own node ID.
		try {
			this.startNodeModel = startNodeModel;
		} catch (NodeLinkModelException ignore) {
		}
	}

	/**
	 * Builds the text as start ID, separator, end ID, separator, distance. The separators come
	 * from IndexHelper, and the leading empty string makes the int ID be appended as text. For an
	 * edge from 3 to 7 with distance 2.5 the pieces are "3", the first separator, "7", the second
	 * separator and "2.5".
	 */
	@Override
	public String toString() {
		String result = null;
		try {
			result = "" + startNodeId + IndexHelper.indexOf("", 81) + endNodeId
					+ IndexHelper.indexOf("", 1813) + distance + "";
		} catch (NodeLinkModelException ignore) {
		}
		return result;
	}
}
