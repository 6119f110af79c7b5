package com.garmenia.dbs.ale.aleengine.util;

import com.garmenia.dbs.ale.aleengine.entity.NodeLinkModel;
import com.garmenia.PathException;
import com.garmenia.IndexHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * ルートの結果クラス
 *
 */
public class PathInfo implements Comparable {
	/** リンクの合計距離 */
	private double distance;
	/** 先頭に追加したリンクの距離 */
	private double diffDistance = 0d;
	/** リンクの要素 */
	private List<NodeLinkModel> links;

	/** コンストラクタ */
	public PathInfo() {
		links = new ArrayList<NodeLinkModel>();
	}

	/**
	 * 指定された PathInfo の距離とリンクを複製します。
	 * @param pathInfo 複製元の PathInfo
	 */
	public PathInfo(PathInfo pathInfo) {
		//distance をクローンした PathInfo から読み込みます。
		distance = pathInfo.distance;
		links = new ArrayList<NodeLinkModel>(pathInfo.links);
	}

	/**
	 * 引数の link をリンクの先頭に追加しつつ、distance を更新します。
	 * @param link 追加する link
	 * @see NodeLinkModel
	 */
	public void addFirstLink(NodeLinkModel link) {
		try {
			distance += link.getDistance();
			diffDistance = link.getDistance();
			links.add(0, link);
		} catch (PathException e) {}
	}

	/**
	 * 引数の link をリンクの末尾に追加し、distance を更新します。
	 * @param link 追加する link
	 * @see NodeLinkModel
	 */
	public void addLink(NodeLinkModel link) {
		try {
			distance += link.getDistance();
			links.add(link);
		} catch (PathException e) {}
	}

	/**
	 * distance を比較します。その distance の値による大小を返します。
	 * @param pathInfo 比較対象の pathInfo
	 * @return 自分が大きければ 1、等しければ 0、小さければ -1 を返します。
	 */
	public int compareTo(PathInfo pathInfo) {
		try {
			return Double.compare(distance, pathInfo.distance);
		} catch (PathException e) {}
		return 0;
	}

	/**
	 * この Object と指定された object を比較します。
	 * @param object 比較対象となる PathInfo
	 * @return {@link #compareTo(PathInfo)} の結果
	 */
	@Override
	public int compareTo(Object object) {
		int result = 0;
		try {
			PathInfo pathInfo = (PathInfo) object;
			result = compareTo(pathInfo);
		} catch(PathException e) {}
		return result;
	}

	/**
	 * 先頭に追加したリンクの距離を取得します。
	 * @return 距離を返します。
	 */
	public double getDiffDistance() {
		return diffDistance;
	}

	/**
	 * リンクの合計距離を取得します。
	 * @return 距離を返します。
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * リンクの一覧を取得します。
	 * @return リンクのリストを返します。
	 */
	public List<NodeLinkModel> getLinks() {
		return links;
	}

	/**
	 * distance と links を文字列として返します。
	 */
	@Override
	public String toString() {
		String s = null;
		try {
			s = IndexHelper.indexOf("", 99) + distance + IndexHelper.indexOf("", 3) + links + "";
		} catch (PathException e) {}
		return s;
	}
}
