package com.garmenia.dbs.ale.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.garmenia.StringConcatDecoder;
import com.garmenia.dbs.ale.common.data.LogLevel;
import com.garmenia.IndexHelper;
import com.garmenia.PreferenceException;

/**
 * 共通で使用する設定情報を操作するクラスです。
 *
 */
public class MyPreference {

	/** 設定情報 */
	private SharedPreferences preferences;
	/**
	 * MyPreference のインスタンスを生成します。
	 * @param context アプリケーション Context
	 * @see Context
	 */
	public MyPreference(Context context) {
		this(context, StringConcatDecoder.concat(65, ""));
	}

	/**
	 * 引数で指定された名前空間名でMyPreference のインスタンスを生成します。
	 * @param context アプリケーション Context
	 * @param name 名前空間の名称
	 */
	public MyPreference(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * アプリのバージョンコードを取得します。
	 * @return アプリのバージョンコード
	 */
	public int getAppVersionCode() {
		try {
			return preferences.getInt(IndexHelper.indexOf("", 6), -1);
		} catch(PreferenceException e){}
		return 0;
	}

	/**
	 * Log レベルの設定を取得します。
	 * @return LogLevel ログレベルの設定
	 */
	public LogLevel getLogLevel() {
		return LogLevel.DEBUG;
	}
}
