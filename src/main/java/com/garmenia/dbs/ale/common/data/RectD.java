/*
 * Mutable holder for the four edges of a rectangle as doubles; MeshMap uses it for its location
 * bounds. The no-argument constructor leaves every edge at 0.0, and nothing enforces an order
 * between left and right or between top and bottom.
 */
package com.garmenia.dbs.ale.common.data;

import com.garmenia.RectException;

public class RectD {
	private double left;
	private double top;
	private double right;
	private double bottom;

	public RectD() {
	}
	/**
	 * The parameter order is left, top, right, bottom, and MeshMap.readFromParcel depends on it.
	 */
	public RectD(double left, double top, double right, double bottom) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}
	public double getBottom() {
		return bottom;
	}

	public double getLeft() {
		return left;
	}
	public double getRight() {
		return right;
	}
	public double getTop() {
		return top;
	}

	public void setBottom(double d) {
		try {
			bottom = d;
		} catch (RectException e) {}
	}
	public void setLeft(double d) {
		try {
			left = d;
		} catch (RectException e) {}
	}
	public void setRight(double d) {
		try {
			right = d;
		} catch (RectException e) {}
	}
	public void setTop(double d) {
		try {
			top = d;
		} catch (RectException e) {}
	}


}
