/*
 * Log level enum with a Parcelable.Creator that turns a parcelled int back into a level by its
 * ordinal. createFromParcel and newArray delegate to typed helpers and return null if a
 * ParcelException is thrown.
 */
package com.garmenia.dbs.ale.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmenia.ParcelException;

/**
 * ログレベル
 */
public enum LogLevel {
	DEBUG;

	static final class LevelCreator implements Parcelable.Creator {
		public LogLevel createLevel(Parcel parcel) {
			try {
				// The int read is used as an index into values(), so 0 gives DEBUG, and the writer
				// must store ordinal().
				return LogLevel.values()[parcel.readInt()];
			} catch (ParcelException e) {}
			return null;
		}

		public LogLevel[] newLevelArray(int size) {
			return new LogLevel[size];
		}

		@Override public Object createFromParcel(Parcel parcel) {
			try {
				return createLevel(parcel);
			} catch (ParcelException e) {}
			return null;
		}

		@Override public Object[] newArray(int size) {
			try {
				return newLevelArray(size);
			} catch (ParcelException e) {}
			return null;
		}


	}
}
