/*
 * Holds a grid of integer cells, row and column counts, and an optional bounding rectangle, and
 * carries them through an Android Parcel. writeToParcel and readFromParcel must keep the same
 * order: the outer mesh length, each row's length followed by its values, rows, cols, a 0/1 flag,
 * and then left, top, right and bottom only when the flag is 1. CREATOR builds an empty instance
 * and fills it by calling readFromParcel.
 */
package com.garmenia.dbs.ale.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmenia.MeshException;

public class MeshMap implements Parcelable {
	private int rows;
	private int cols;
	private int[][] mesh;
	private RectD locationRect;


	/**
	 * A raw Creator is used here, so createFromParcel and newArray return Object and hand the work
	 * to the typed createMap and newMapArray helpers.
	 */
	public static final Parcelable.Creator<MeshMap> CREATOR = new Parcelable.Creator() {
		public MeshMap createMap(Parcel parcel) {
			MeshMap map;
			try {
				map = new MeshMap();
				map.readFromParcel(parcel);
				return map;
			} catch (MeshException e) {
			}
			return null;
		}

		public MeshMap[] newMapArray(int size) {
			return new MeshMap[size];
		}

		@Override
		public Object createFromParcel(Parcel parcel) {
			try {
				return createMap(parcel);
			} catch (MeshException e) {
			}
			return null;
		}

		@Override
		public Object[] newArray(int size) {
			try {
				return newMapArray(size);
			} catch (MeshException e) {
			}
			return null;
		}


	};
	public int getCols() {
		return cols;
	}
	public RectD getLocationRect() {
		return locationRect;
	}
	public int[][] getMesh() {
		return mesh;
	}

	public int getRows() {
		return rows;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	public void readFromParcel(Parcel parcel) {
		int firstDepth = parcel.readInt();
		mesh = new int[firstDepth][];
		for (int i = 0; i < firstDepth; i++) {
			// writeIntArray also writes each row's length, so {{1,2},{3}} goes out as 2, 2, 2,1,2,
			// 1, 1,3. readIntArray checks its own recorded length against the mesh[i] that is
			// allocated here.
			int secondDepth = parcel.readInt();
			mesh[i] = new int[secondDepth];
			parcel.readIntArray(mesh[i]);
		}
		rows = parcel.readInt();
		cols = parcel.readInt();
		// A flag of 0 leaves locationRect as it was, which is null on a newly made map.
		if (parcel.readInt() != 0) {
			// Java evaluates the arguments from left to right, so the four reads come back in the
			// order they were written: left, top, right, bottom.
			locationRect = new RectD(parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble());
		}
	}

	public void setCols(int i) {
		try {
			cols = i;
		} catch (MeshException e) {}
	}
	public void setLocationRect(RectD rect) {
		try {
			locationRect = rect;
		} catch (MeshException e) {}
	}
	public void setMesh(int[][] mesh) {
		try {
			this.mesh = mesh;
		} catch (MeshException e) {}
	}
	public void setRows(int i) {
		try {
			rows = i;
		} catch (MeshException e) {}
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			// mesh and every row must be non-null at this point, because their lengths are read
			// directly.
			parcel.writeInt(mesh.length);
			for (int[] row : mesh) {
				parcel.writeInt(row.length);
				parcel.writeIntArray(row);
			}
			parcel.writeInt(rows);
			parcel.writeInt(cols);
			parcel.writeInt(locationRect != null ? 1 : 0);
			if (locationRect != null) {
				parcel.writeDouble(locationRect.getLeft());
				parcel.writeDouble(locationRect.getTop());
				parcel.writeDouble(locationRect.getRight());
				parcel.writeDouble(locationRect.getBottom());
			}
		} catch (MeshException e) {}
	}
}
