/*
 * Request model bound to CreateUrl.SOUND_INFO. Setters fill the request fields, and parseJsonData
 * turns the reply into a SoundInfoResponse through Gson. A reply that Gson rejects is decrypted
 * with two values read through PreferencesUtil and then parsed a second time, so those values must
 * already be stored when such a reply arrives.
 */
package com.garmenia.connection.model;

import android.content.Context;
import android.text.TextUtils;

import com.garmenia.connection.CreateUrl;
import com.garmenia.connection.DataModel;
import com.garmenia.connection.response.ResponseData;
import com.garmenia.connection.response.SoundInfoResponse;
import com.garmenia.StringConcatDecoder;
import com.garmenia.IndexHelper;
import com.garmenia.util.CommonUtil;
import com.garmenia.util.DebugLog;
import com.garmenia.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

public class SoundInfoModel extends DataModel {
	String sdkver = null;
	String corp_code = null;
	String service_code = null;
	String unique_id;
	/**
	 * Boxed Long, so an unset location reads as null rather than 0.
	 */
	Long location_id = null;

	// constructor
	public SoundInfoModel() {
		super(CreateUrl.SOUND_INFO);
	}

	// setter methods
	public void setCorpCode(String corp_code) {
		try {
			this.corp_code = corp_code;
		} catch (SoundInfoModelException e) {
		}
	}

	public void setLocationId(Long location_id) {
		try {
			this.location_id = location_id;
		} catch (SoundInfoModelException e) {
		}
	}

	public void setSdkver(String sdkver) {
		try {
			this.sdkver = sdkver;
		} catch (SoundInfoModelException e) {
		}
	}

	public void setServiceCode(String service_code) {
		try {
			this.service_code = service_code;
		} catch (SoundInfoModelException e) {
		}
	}

	public void setUniqueId(String unique_id) {
		try {
			this.unique_id = unique_id;
		} catch (SoundInfoModelException e) {
		}
	}

	// getter methods
	public String getCorpCode() {
		return corp_code;
	}

	public Long getLocationId() {
		return location_id;
	}

	public String getSdkver() {
		return sdkver;
	}

	public String getServiceCode() {
		return service_code;
	}

	public String getUniqueId() {
		return unique_id;
	}

	/**
	 * Implements the DataModel parse hook by delegating to parseJsonData_2, and returns null if a
	 * SoundInfoModelException escapes.
	 */
	@Override
	public ResponseData parseJsonData(Context context, Reader reader) {
		try {
			return parseJsonData_2(context, reader);
		} catch (SoundInfoModelException e) {
			return null;
		}
	}

	public SoundInfoResponse parseJsonData_2(Context context, Reader reader) {
		String stringFromJson = readString(reader);

		SoundInfoResponse sir;
		try {
			sir = new Gson().fromJson(stringFromJson,
					SoundInfoResponse.class);
		} catch (JsonSyntaxException e) {

			// An empty or null body that fails to parse yields null instead of a decryption
			// attempt.
			if (TextUtils.isEmpty(stringFromJson)) {
				return null;
			}

			// Not plain JSON: decrypt the body with the stored key values, then parse; without them
			// the body can't be read
			String iv = PreferencesUtil.getString(context, StringConcatDecoder.concat(855, ""), null);
			String key = PreferencesUtil.getString(context, IndexHelper.indexOf("", -8), null);
			if (iv == null || key == null) {
				return null;
			}
			// Both preference strings and the body are converted to bytes with the platform
			// default charset before decrypting.
			String decryStr = CommonUtil.decrypt(stringFromJson.getBytes(), iv.getBytes(), key.getBytes());
			DebugLog.d(IndexHelper.indexOf("", 177), decryStr);

			// This second parse sits outside the try, so decrypted text that is still not valid
			// JSON throws JsonSyntaxException out of this method.
			sir = new Gson().fromJson(decryStr,
					SoundInfoResponse.class);
		}

		return sir;
	}

}
