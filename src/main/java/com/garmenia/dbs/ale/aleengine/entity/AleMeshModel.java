package com.garmenia.dbs.ale.aleengine.entity;

import com.garmenia.dbs.ale.common.data.RectD;
import com.garmenia.AleMeshException;

/**
 * フロアマップのメッシュ情報取得
 */
public class AleMeshModel {
	/** X方向のメッシュ数 */
	private int cols;
	/** Y方向のメッシュ数 */
	private int rows;
	/** メッシュ */
	private int[][] meshs;
	/** 座標 */
	private RectD location;
	/** バージョン */
	private int version;
	/**
	 * X方向のメッシュ数を取得
	 * @return cols
	 */
	public int getCols() {
		return cols;
	}
	/**
	 * 座標を取得
	 * @return location
	 */
	public RectD getLocation() {
		return location;
	}
	/**
	 * メッシュを取得
	 * @return meshs
	 */
	public int[][] getMeshs() {
		return meshs;
	}
	/**
	 * Y方向のメッシュ数を取得
	 * @return rows
	 */
	public int getRows() {
		return rows;
	}
	/**
	 * バージョンを取得
	 * @return version
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * X方向のメッシュ数を設定
	 * @param cols
	 */
	public void setCols(int cols) {
		try {
			this.cols = cols;
		} catch (AleMeshException ignore) {
		}
	}
	/**
	 * 座標を設定
	 * @param location
	 */
	public void setLocation(RectD location) {
		try {
			this.location = location;
		} catch (AleMeshException ignore) {
		}
	}
	/**
	 * メッシュを設定
	 * @param meshs
	 */
	public void setMeshs(int[][] meshs) {
		try {
			this.meshs = meshs;
		} catch (AleMeshException ignore) {
		}
	}
	/**
	 * Y方向のメッシュ数を設定
	 * @param rows
	 */
	public void setRows(int rows) {
		try {
			this.rows = rows;
		} catch (AleMeshException ignore) {
		}
	}
	/**
	 * バージョンを設定
	 * @param version
	 */
	public void setVersion(int version) {
		try {
			this.version = version;
		} catch (AleMeshException ignore) {
		}
	}
}
