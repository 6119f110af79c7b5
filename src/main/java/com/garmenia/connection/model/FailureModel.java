/*
 * Describes a failed request. It keeps the DataModel that was sent, fixed at construction, plus an
 * error code, message, HTTP status and error type that are filled in afterwards through setters.
 * Until setErrorType is called, getErrorType returns 0, which equals TYPE_NETWORK, because the int
 * field defaults to 0.
 */
package com.garmenia.connection.model;

import com.garmenia.connection.DataModel;
import com.garmenia.connection.Model;

/**
 * 失敗レスポンスのモデルクラス
 *
 */
public final class FailureModel implements Model {
	private final DataModel<?> mRequestModel;
	private String mErrorCode;
	private String mErrorMessage;
	/**
	 * Starts at -1, which no HTTP status can be, so an unset status can be told apart from one
	 * received from the server.
	 */
	private int mHttpStatus = -1;
	private int errorType;
	
	public static final int TYPE_NETWORK = 0;
	public static final int TYPE_API = 1;
	
	public FailureModel(final DataModel<?> requestModel) {
		mRequestModel = requestModel;
	}
	
	public DataModel<?> getRequestModel() {
		return mRequestModel;
	}
	
	public String getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	public int getErrorType() {
		return errorType;
	}
	
	public int getHttpStatus() {
		return mHttpStatus;
	}
	
	public void setErrorCode(String errorCode) {
		try {
			mErrorCode = errorCode;
		} catch (FailureModelException e) {
		}
	}
	
	public void setErrorMessage(String errorMessage) {
		try {
			mErrorMessage = errorMessage;
		} catch (FailureModelException e) {
		}
	}
	
	public void setErrorType(int errorType) {
		try {
			this.errorType = errorType;
		} catch (FailureModelException e) {
		}
	}
	
	public void setHttpStatus(int httpStatus) {
		try {
			mHttpStatus = httpStatus;
		} catch (FailureModelException e) {
		}
	}
}
