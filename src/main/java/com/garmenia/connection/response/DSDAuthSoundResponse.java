package com.garmenia.connection.response;

/**
 * ドコモサウンドデバイスレスポンス定義
 */
public class DSDAuthSoundResponse extends ResponseData {
	/** session id */
	public String 					sessionid;
	/** device id */
	public String 					aid;
	public String 					code1;
	public String 					code2;
	public String 					code3;
	public String 					code4;
	public String 					code5;
	/** 緯度 */
	public String 					latitude;
	/** 経度 */
	public String 					longitude;
	/** 高度 */
	public String 					altitude;
	/** 住所 */
	public String 					address;
	/** フロア */
	public String 					floor;
  	/** contents id */
	public String 				    content_id;

	/**
	 * セッションIDを取得する。
	 * @return セッションID
	 */
	public String getSessionId() {
		// Returns the stored value as is; null until setSessionId is called or the public field is
		// assigned.
		return sessionid;
	}

	/**
	 * 端末IDを取得する。
	 * @return 端末ID
	 */
	public String getAid() {
		return aid;
	}

   	/**
	 * address を取得する。
	 * @return address
	 */
	public String getAddress() {
		return address;
	}

   	/**
	 * floor を取得する。
	 * @return floor
	 */
	public String getFloor() {
		return floor;
	}

   	/**
	 * code1 を取得する。
	 * @return code1
	 */
	public String getCode1() {
		return code1;
	}

	/**
	 * code2 を取得する。
	 * @return code2
	 */
	public String getCode2() {
		return code2;
	}

	/**
	 * code3 を取得する。
	 * @return code3
	 */
	public String getCode3() {
		return code3;
	}

    	/**
	 * code4 を取得する。
	 * @return code4
	 */
	public String getCode4() {
		return code4;
	}

	/**
	 * code5 を取得する。
	 * @return code5
	 */
	public String getCode5() {
		return code5;
	}
   	/**
	 * latitude を取得する。
	 * @return latitude
	 */
	public String getLatitude() {
		return latitude;
	}

   	/**
	 * longitude を取得する。
	 * @return longitude
	 */
	public String getLongitude() {
		return longitude;
	}

   	/**
	 * altitude を取得する。
	 * @return altitude
	 */
	public String getAltitude() {
		return altitude;
	}
   	/**
	 * content_id を取得する。
	 * @return content_id
	 */
	public String getContentId() {
		return content_id;
	}

	/** セッションIDを設定する。
	 * @param sessionid セッションID
	 */
	public void setSessionId(String sessionid) {
      try {
	  		// Stored as given with no check, so null and empty strings are accepted.
	  		this.sessionid = sessionid;
	  } catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * 結果メッセージを設定する。
	 * @param result 結果文字列
	 */
	public void setResult(String result) {
		try {
		// Writes the result field inherited from ResponseData, so isSuccessResponse reads the
		// value set here.
		this.result = result;
	}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * エラーメッセージを設定する。
	 * @param errmsg エラーメッセージ
	 */
	public void setErrMsg(String errmsg) {
		try{
		this.errmsg = errmsg;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * 指定文字列をエラーメッセージとして設定する。
	 * @param encryptStr 設定する文字列
	 */
	public void setEncryptStr(String encryptStr) {
		try {
		// This writes errmsg, not a separate field. setErrMsg and this method overwrite each
		// other, and getErrmsg returns whichever ran last.
		this.errmsg = encryptStr;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

   	/**
	 * latitude を設定する。
	 * @param latitude
	 */
	public void setLatitude(String latitude) {
		try {
		// Latitude, longitude and altitude are kept as text. Nothing here parses them or checks
		// their range, so a malformed value passes through unchanged.
		this.latitude = latitude;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

   	/**
	 * longitude を設定する。
	 * @param longitude
	 */
	public void setLongitude(String longitude) {
		try {
		this.longitude = longitude;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

   	/**
	 * altitude を設定する。
	 * @param altitude
	 */
	public void setAltitude(String altitude) {
		try {
		this.altitude = altitude;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

   	/**
	 * address を設定する。
	 * @param address
	 */
	public void setAddress(String address) {
		try {
		this.address = address;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * floor を設定する。
	 * @param floor
	 */
	public void setFloor(String floor) {
		try {
		this.floor = floor;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * aid を設定する。
	 * @param aid
	 */
	public void setAid(String aid) {
		try {
		// aid is public, so a direct assignment bypasses this setter with the same effect.
		this.aid = aid;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * code1 を設定する。
	 * @param code1
	 */
	public void setCode1(String code1) {
		try {
		// Each of code1 to code5 has its own setter and is stored as given. Setting one leaves the
		// other four unchanged.
		this.code1 = code1;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * code2 を設定する。
	 * @param code2
	 */
	public void setCode2(String code2) {
		try {
		this.code2 = code2;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}
	/**
	 * code3 を設定する。
	 * @param code3
	 */
	public void setCode3(String code3) {
		try {
		this.code3 = code3;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

    	/**
	 * code4 を設定する。
	 * @param code4
	 */
	public void setCode4(String code4) {
		try {
		this.code4 = code4;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * code5 を設定する。
	 * @param code5
	 */
	public void setCode5(String code5) {
		try {
		this.code5 = code5;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}

	/**
	 * content_id を設定する。
	 * @param content_id
	 */
	public void setContentId(String content_id) {
		try {
		this.content_id = content_id;
		}catch(DSDAuthSoundResponse$ArrayOutOfBoundsException e) {}
	}
}
