/*
 * Reply type that adds no fields of its own, only setters for the result and error message
 * inherited from ResponseData; isSuccessResponse later reads the result stored here.
 */
package com.garmenia.connection.response;

public class RegisterUniqueIdResponse extends ResponseData {

		/**
		 * 結果メッセージを設定する。
		 * @param result 結果文字列
		 */
		public void setResult(String result) {
			try{
		this.result = result;
		}catch(RegisterUniqueIdResponse$NullPointerException e) {
		}
		}

		/**
		 * エラーメッセージを設定する。
		 * @param errmsg エラーメッセージ
		 */
		public void setErrMsg(String errmsg) {
			try {
		this.errmsg = errmsg;
	}catch(RegisterUniqueIdResponse$NullPointerException e) {
	}
		}
}
