package com.garmenia.connection.response;

import java.util.List;

/**
 * start_date and end_date are raw strings, with no date parsing or start-before-end check here.
 * sounds is null until assigned. Sounds is a non-static inner class, so every instance needs an
 * enclosing SoundInfoResponse and is created with outer.new Sounds().
 */
public class SoundInfoResponse extends ResponseData{
    /** 有効開始日時 */
					public String start_date;

	/** 有効終了日時 */
					public String end_date;

	/** Sound情報 */
					public List<Sounds> sounds;

	/**
	 * 結果メッセージを設定する。
	 * @param result 結果文字列
	 */
	public void setResult(String result) {
      try {
		  	this.result = result;
		  } catch(SoundInfoResponse$IOException e) {}
	}

	/**
	 * エラーメッセージを設定する。
	 * @param errmsg エラーメッセージ
	 */
	public void setErrMsg(String errmsg) {
      try {
		  	this.errmsg = errmsg;
		  } catch(SoundInfoResponse$IOException e) {}
	}

	/**
	 * 指定文字列をエラーメッセージとして設定する。
	 * @param encryptStr 設定する文字列
	 */
  public void setEncryptStr(String encryptStr) {
    try {
	  	// Writes errmsg, the same field as setErrMsg, so the later call wins.
	  	this.errmsg = encryptStr;
	  } catch(SoundInfoResponse$IOException e) {}
	}

	/**
	 * Sound情報。
	 * Version, TerminalId, ContentId, State
	 */
	public class Sounds {
		/* バージョン */
		String version;

		/* ドコモサウンドのID */
		String terminal_id;

		/* コンテンツID */
		String content_id;

		/* ステータス */
		int 	 state;

		/* node id */
		long node_id;
		/**
		 * code1 to code5 are package-private. Each setter writes exactly one of them and leaves
		 * the others unchanged.
		 */
		String	code1;
		String	code2;
		String  code3;
		String 	code4;
		String	code5;
		/* 緯度 */
		String latitude;
		/* 経度 */
		String longitude;
		/* 高度 */
		String altitude;
		/* 住所 */
		String address;
		/* フロア */
		String floor;
		/* 端末ＩＤ */
		String 	 aid;
		/**
		 * バージョンを取得する。
		 * @return バージョン
		 */
		public String getVersion() {
			return version;
		}

		/**
		 * 端末IDを取得する。
		 * @return 端末ID
		 */
		public String getTerminalId() {
			// terminal_id and aid are separate fields with separate setters. Setting one does not
			// change the other.
			return terminal_id;
		}

		/**
		 * ドコモサウンドid(content)を取得する。
		 * @return ドコモサウンド id(content)
		 */
		public String getContentId() {
			// content_id is a String here, while GetContentsResponse holds its ID as a Long.
			// Comparing the two needs a conversion.
			return content_id;
		}

		/**
		 * ステータスを取得する。
		 * @return ステータス
		 */
		public int getState() {
			// state is a primitive int and reads 0 when never set. That is indistinguishable from
			// an explicit 0.
			return state;
		}

		// Node IDを取得
		public long getNodeId() {
			// node_id is a primitive long, so it reads 0 when never set rather than null.
			return node_id;
		}

	   	/**
		 * 住所を取得する。
		 * @return 住所
		 */
		public String getAddress() {
			return address;
		}

	   	/**
		 * フロア情報を取得する。
		 * @return フロア情報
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
			// The coordinates are kept as text. Callers must parse them and handle null or
			// malformed values.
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
		 * 端末IDを取得する。
		 * @return 端末ID
		 */
		public String getAid() {
			return aid;
		}
		/**
		 * code1 を設定する。
		 * @param code1
		 */
		public void setCode1(String code1) {
			try {
		this.code1 = code1;
		}catch(SoundInfoResponse$IOException e) {}
		}

		/**
		 * code2 を設定する。
		 * @param code2
		 */
		public void setCode2(String code2) {
			try{
		this.code2 = code2;
		}catch(SoundInfoResponse$IOException e) {}
		}
		/**
		 * code3 を設定する。
		 * @param code3
		 */
		public void setCode3(String code3) {
			try {
		this.code3 = code3;
		}catch(SoundInfoResponse$IOException e) {}
		}

	    	/**
		 * code4 を設定する。
		 * @param code4
		 */
		public void setCode4(String code4) {
			try{
		this.code4 = code4;
		}catch(SoundInfoResponse$IOException e) {}
		}

		/**
		 * code5 を設定する。
		 * @param code5
		 */
		public void setCode5(String code5) {
			try {
		this.code5 = code5;
		}catch(SoundInfoResponse$IOException e) {}
		}

	   	/**
		 * latitude を設定する。
		 * @param latitude
		 */
		public void setLatitude(String latitude) {
			try{
		this.latitude = latitude;
		}catch(SoundInfoResponse$IOException e) {}
		}

	   	/**
		 * longitude を設定する。
		 * @param longitude
		 */
		public void setLongitude(String longitude) {
			try {
		this.longitude = longitude;
		}catch(SoundInfoResponse$IOException e) {}
		}

	   	/**
		 * altitude を設定する。
		 * @param altitude
		 */
		public void setAltitude(String altitude) {
			try{
		this.altitude = altitude;
		}catch(SoundInfoResponse$IOException e) {}
		}

	   	/**
		 * address を設定する。
		 * @param address
		 */
		public void setAddress(String address) {
			try{
		this.address = address;
		}catch(SoundInfoResponse$IOException e) {}
		}

		/**
		 * floor を設定する。
		 * @param floor
		 */
		public void setFloor(String floor) {
			try{
				this.floor = floor;
			}catch(SoundInfoResponse$IOException e) {
			}
		}

		/**
		 * 端末IDを設定する。
		 * @param aid
		 */
		public void setAid(String aid) {
			try {
		this.aid = aid;
		}catch(SoundInfoResponse$IOException e) {}
		}

      /**
       * contents id を設定する。
       * @param content_id
       */
      public void setContentId(String content_id) {
        try {
	  			this.content_id = content_id;
	  		}catch(SoundInfoResponse$IOException e) {}
	  	}

		/**
		 * バージョンを設定する。
		 * @param version バージョン
		 */
		public void setVersion(String version) {
			try{
		this.version = version;
		}catch(SoundInfoResponse$IOException e) {}
		}

		/**
		 * 端末IDを設定する。
		 * @param terminal_id 端末ID
		 */
		public void setTerminalId(String terminal_id) {
			try {
		this.terminal_id = terminal_id;
		}catch(SoundInfoResponse$IOException e) {}
		}

		/**
		 * The parameter is a primitive long, so this setter cannot clear the value to null.
		 */
		public void setNodeId(long node_id) {
			try {
		this.node_id = node_id;
		}catch(SoundInfoResponse$IOException e) {}
		}

		/**
		 * ステータスを設定する。
		 * @param state ステータス
		 */
		public void setState(int state) {
			try{
				this.state = state;
			}catch(SoundInfoResponse$IOException e) {}
		}
	}


}
