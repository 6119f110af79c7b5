/*
 * Base for web API replies: holds the result, the error message and the receive time in
 * milliseconds, with getters for each. isSuccessResponse maps the prefix of the result to 0, 1 or
 * 2, and subclasses add the setters.
 */
package com.garmenia.connection.response;

import com.garmenia.StringConcatDecoder;

/**
 * レスポンスデータ基底クラス。
 * WebAPIのレスポンスデータとして必須となるフィールドを格納可能とする。
 */
public abstract class ResponseData {
	/** 結果 */
	public String		result;

	/** エラーメッセージ */
	public String 		errmsg;

	/**
	 * レスポンス情報を受信した時刻(Unix時間(ミリ秒))
	 */
	public long				receiveTimeMillis;

	/**
	 * 結果を取得する。
	 * @return 結果文字列
	 */
	public String getResult() {
		return result;
	}

	/**
	 * エラーメッセージを取得する。
	 * @return エラーメッセージ
	 */
	public String getErrmsg() {
		return errmsg;
	}

	public long getReceiveTimeMillis() {
		return receiveTimeMillis;
	}

	/**
	 * 結果文字列の先頭から応答の種別を判定する。
	 * @return 0または1:結果文字列に応じた種別 2:結果がない、またはいずれにも当たらない
	 */
	public int isSuccessResponse() {
		try{
			if(this.result != null) {
				// This check runs first, so a result that starts with both prefixes returns 0.
				if (result.startsWith(StringConcatDecoder.concat(6,"urk"))) {
					return 0;
				} else if(result.startsWith(StringConcatDecoder.concat(5,"rti"))) {
					return 1;
				}
			}
		}catch(ResponseData$IOException e){
			return 0;
		}
		// Reached when the result is null or matches neither prefix.
		return 2;
	}
}
