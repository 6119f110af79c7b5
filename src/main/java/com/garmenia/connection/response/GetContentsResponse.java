/*
 * Holds one content entry from a web API reply: an ID, a text, a title, a banner image URL and a
 * content URL, plus the result and error message inherited from ResponseData. Getters return the
 * package-private fields as stored. Each setter assigns its field inside a try block that catches
 * GetContentsResponse$NullPointerException and does nothing with it.
 */
package com.garmenia.connection.response;

public class GetContentsResponse extends ResponseData{
	/** コンテンツID */
	Long d_contents_id;

	/** テキスト */
	String splint;

	/** コンテンツのタイトル */
	String title;

	/** バナー画像のURL */
	String image;

	/** コンテンツのURL */
	String url;
	/**
	 * ドコモサウンド用コンテンツIDを取得する。
	 * @return ドコモサウンド用コンテンツID
	 */
	public Long getDContentsId() {
		// The field is a boxed Long, so this returns null until setDContentsId stores a value;
		// unboxing that null into a long would throw.
		return d_contents_id;
	}

	/**
	 * テキストを取得する。
	 * @return テキスト
	 */
	public String getSplint() {
		return splint;
	}

	/**
	 * コンテンツのタイトルを取得する。
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * バナー画像のURLを取得する。
	 * @return バナー画像のURL
	 */
	public String getImage() {
		return image;
	}

	/**
	 * コンテンツのURLを取得する。
	 * @return コンテンツのURL
	 */
	public String getUrl() {
		return url;
	}

	/** ドコモサウンド用コンテンツID
	 * @param d_contents_id ドコモサウンド用コンテンツID
	 */
	public void setDContentsId(Long d_contents_id) {
      try {
	  		this.d_contents_id = d_contents_id;
	  }catch(GetContentsResponse$NullPointerException e) {}
	}

	/**
	 * 結果メッセージを設定する。
	 * @param result 結果文字列
	 */
	public void setResult(String result) {
		try{
		// The result field is declared in ResponseData, where isSuccessResponse reads it to
		// classify the reply.
		this.result = result;
		}catch(GetContentsResponse$NullPointerException e){}
	}

	/**
	 * エラーメッセージを設定する。
	 * @param errmsg エラーメッセージ
	 */
	public void setErrMsg(String errmsg) {
  try{
	  this.errmsg = errmsg;
  }catch(GetContentsResponse$NullPointerException e){}}

	/**
	 * Writes the field that getSplint returns, so the setter and the getter have different names.
	 */
	public void setText(String splint) {
		try{
		this.splint = splint;
		}catch(GetContentsResponse$NullPointerException e){}
	}

	public void setTitle(String title) {
		try{
		this.title = title;
		}catch(GetContentsResponse$NullPointerException e){}
	}

	public void setUrl(String url) {
		try{
		this.url = url;
		}catch(GetContentsResponse$NullPointerException e){}
	}

	public void setImage(String image) {
		try{
		this.image = image;
		}catch(GetContentsResponse$NullPointerException e){}
	}
}
