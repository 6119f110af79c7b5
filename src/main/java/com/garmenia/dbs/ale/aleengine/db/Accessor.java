/*
 * Static helpers that move numbers through an Android Parcel. A boxed value is written as an int
 * flag followed by the value only when it is present, so every read has to match its write in both
 * type and order.
 */
package com.garmenia.dbs.ale.aleengine.db;

import android.os.Parcel;

/**
 * Parcel の読み書き. Long と Integer は null かどうかの印を先に書きます。
 */
public final class Accessor {

	private Accessor() {
	}

	public static Long readLongFromParcel(Parcel parcel) {
		// A flag of 0 gives null and reads nothing more; any other flag is followed by a long
		// value.
		return parcel.readInt() == 0 ? null : parcel.readLong();
	}

	public static Integer readIntegerFromParcel(Parcel parcel) {
		return parcel.readInt() == 0 ? null : parcel.readInt();
	}

	public static int readPintFromParcel(Parcel parcel) {
		return parcel.readInt();
	}

	public static long readPlongFromParcel(Parcel parcel) {
		return parcel.readLong();
	}

	public static void writeLongToParcel(Parcel parcel, Long value) {
		// Writing 7 puts 1 and then 7 into the parcel, while null puts only the 0 flag.
		parcel.writeInt(value == null ? 0 : 1);
		if (value != null) {
			parcel.writeLong(value);
		}
	}

	public static void writeIntegerToParcel(Parcel parcel, Integer value) {
		parcel.writeInt(value == null ? 0 : 1);
		if (value != null) {
			parcel.writeInt(value);
		}
	}

	public static void writePintToParcel(Parcel parcel, int value) {
		parcel.writeInt(value);
	}

	public static void writePlongToParcel(Parcel parcel, long value) {
		parcel.writeLong(value);
	}
}
