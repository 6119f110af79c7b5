/*
 * Holds the parameters of a contents-log request (corporate code, app status, SDK version, unique
 * id and content id) as public fields with matching accessors, and binds itself to
 * CreateUrl.ADD_CONTENTS_LOG through the DataModel constructor. Responses go through
 * parseJsonData, which delegates to parseJsonData_2. That method turns the String returned by the
 * inherited i method into an AddContentsLogResponse with Gson.
 */
package com.garmenia.connection.model;

import android.content.Context;

import com.garmenia.connection.CreateUrl;
import com.garmenia.connection.DataModel;
import com.garmenia.connection.response.AddContentsLogResponse;
import com.garmenia.connection.response.ResponseData;
import com.google.gson.Gson;

import java.io.Reader;

public class AddContentsLogModel extends DataModel {

	/**
	 * These fields are public, so callers can assign them directly instead of through the setters;
	 * both routes write the same storage.
	 */
	public String corp_code;
	public String app_status;
	public String sdkver;
	public String unique_id;
	public long d_contents_id;

	public AddContentsLogModel() {
		super(CreateUrl.ADD_CONTENTS_LOG);
	}

	public String getAppStatus() {
		return app_status;
	}

	public String getCorpCode() {
		return this.corp_code;
	}

	public long getDContentsId() {
		return this.d_contents_id;
	}

	public String getSdkver() {
		return sdkver;
	}

	public String getUniqueId() {
		return unique_id;
	}

	public void setAppStatus(String app_status) {
		try {
			this.app_status = app_status;
		} catch (AddContentsLogModel$ParseException e){}
	}

	public void setCorpCode(String corp_code) {
		try {
			this.corp_code = corp_code;
		} catch (AddContentsLogModel$ParseException e){}
	}

	public void setDContentsId(long d_contents_id) {
		try {
			this.d_contents_id = d_contents_id;
		} catch (AddContentsLogModel$ParseException e){}
	}

	public void setSdkver(String sdkver) {
		try {
			this.sdkver = sdkver;
		} catch (AddContentsLogModel$ParseException e){}
	}

	public void setUniqueId(String unique_id) {
		try {
			this.unique_id = unique_id;
		} catch (AddContentsLogModel$ParseException e){}
	}

	public AddContentsLogResponse parseJsonData_2(Context paramContext, Reader paramReader) {
		AddContentsLogResponse addContentsLogResponse = null;
		try {
			String json = i(paramReader);

			Gson gson = new Gson();

			// Gson returns null for a null or empty string, so an empty body yields a null
			// response; malformed JSON throws JsonSyntaxException, which the catch below does not
			// handle.
			addContentsLogResponse = gson.fromJson(json, AddContentsLogResponse.class);
		} catch (AddContentsLogModel$ParseException e) {
		}
		return addContentsLogResponse;
	}

	@Override
	public ResponseData parseJsonData(Context paramContext, Reader paramReader) {
		ResponseData localResponseData = null;
		try {
			// paramContext is not used on this path; the typed AddContentsLogResponse is returned
			// through its ResponseData supertype.
			localResponseData = parseJsonData_2(paramContext, paramReader);
		} catch (AddContentsLogModel$ParseException e) {
		}
		return localResponseData;
	}
}
