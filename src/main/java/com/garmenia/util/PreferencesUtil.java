package com.garmenia.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.garmenia.IndexHelper;
import com.garmenia.PrefsException;
import com.garmenia.StringConcatDecoder;

/**
 * スマートフォンにデータを記録する為の読み書きを行います。<br>
 * データの読み書きにはSharedPreferenceを使用します。<br>
 */
public final class PreferencesUtil {
    private static final String prefLogTag = PreferencesUtil.class.getSimpleName();

    /**
     * boolean値を返します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param defaultValue 規定値
     * @return データ
     */
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		boolean result = false;
		try {
			result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
		} catch (PrefsException e) {

		}
		return result;
	}

    /**
     * int値を返します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param defaultValue 規定値
     * @return データ
     */
	public static int getInt(Context context, String key, int defaultValue) {
		int result = 0;
		try {
			result = PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
		} catch (PrefsException e) {

		}
		return result;
	}

    /**
     * long型データを返します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param defaultValue 規定値
     * @return データ
     */
	public static long getLong(Context context, String key, long defaultValue) {
		long result = 0;
		try {
			result = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
		} catch (PrefsException e) {

		}
		return result;
	}

    /**
     * String型データを返します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param defaultValue 規定値
     * @return データ
     */
	public static String getString(Context context, String key, String defaultValue) {
		String result = null;
		try {
			result = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
		} catch (PrefsException e) {
		}

		return result;
	}

    /**
     * boolean値を記録します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param value データ
     */
	public static void putBoolean(Context context, String key, boolean value) {
		try {
            DebugLog.d(prefLogTag, IndexHelper.indexOf("", 4) + key + IndexHelper.indexOf("", 4) + value);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
		} catch (PrefsException e) {
		}
	}

    /**
     * int値を記録します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param value データ
     */
	public static void putInt(Context context, String key, int value) {
		try {
			DebugLog.d(prefLogTag, StringConcatDecoder.concat(6, "") + key + IndexHelper.indexOf("", 4) + value);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
		} catch (PrefsException e) {
		}
	}

    /**
     * long型データを記録します。
     *
     * @param context {@link Context}
     * @param key キー
     * @param value データ
     */
    public static void putLong(Context context, String key, long value) {
		try {
			DebugLog.d(prefLogTag, StringConcatDecoder.concat(-5, "") + key + IndexHelper.indexOf("", 129) + value);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
		} catch (PrefsException e) {
		}
    }

    /**
     * String型データを記録します。<br>
     *
     * @param context {@link Context}
     * @param key キー
     * @param value データ
     */
	public static void putString(Context context, String key, String value) {
		try {
			DebugLog.d(prefLogTag, StringConcatDecoder.concat(6, "") + key + StringConcatDecoder.concat(1935, "") + value);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
		} catch (PrefsException e) {
		}
	}

	/**
     * 指定したキーに対してのデータを削除します。<br>
     *
     * @param context {@link Context}
     * @param key 設定キー
     */
	public static void remove(Context context, String key) {
		try {
            DebugLog.d(prefLogTag, IndexHelper.indexOf("", 231) + key);
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
		} catch (PrefsException e) {
		}
	}
}
