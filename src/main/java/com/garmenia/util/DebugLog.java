/*
 * Static pass-through to android.util.Log at the debug, info, warning and error levels; only the
 * error method takes a throwable.
 */
package com.garmenia.util;

import android.util.Log;

/**
 * SDK のログ出力
 */
public final class DebugLog {

	private DebugLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
