/*
 * Request model bound to CreateUrl.AS_AUTH_BLE. Setters fill the request fields, and parseJsonData
 * turns the server reply into a BLEAuthBleResponse. Beacon credentials go in as a map from serial
 * number to code, are held as a list of BeaconInfo, and come back out as a map. A reply that
 * parses as a JSON object has its optional fields copied one by one; any other reply is kept whole
 * on the response.
 */
package com.garmenia.connection.model;

import android.content.Context;
import android.text.TextUtils;

import com.garmenia.connection.CreateUrl;
import com.garmenia.connection.DataModel;
import com.garmenia.connection.response.BLEAuthBleResponse;
import com.garmenia.connection.response.ResponseData;
import com.garmenia.StringConcatDecoder;
import com.garmenia.IndexHelper;
import com.garmenia.util.DebugLog;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLEAuthBleModel extends DataModel {
	String corp_code;
	String service_code;
	
	String uuid;
	String major;
	String minor;
	String unique_id;
	/**
	 * Primitive, so it reads as 0 until set, unlike the String fields, which start as null;
	 * req_enc below behaves the same way.
	 */
	int use_type;
	String sessionid;
	
	/**
	 * Null until assigned. setAuthBeaconInfo replaces it with a fresh list, and getAuthBeaconInfo
	 * reports null while it stays null.
	 */
	public List<BeaconInfo> auth_beacon_info;
	/**
	 * Each instance pairs one serial number with its crypto code; as a non-static inner class it
	 * also holds a reference to the enclosing model.
	 */
	public class BeaconInfo implements Serializable {
		String serial_num;
		String crypto_code;
	}
	
	int req_enc;
	String sdkver;
	String app_status;
	
	public BLEAuthBleModel() {
		super(CreateUrl.AS_AUTH_BLE);
	}

	/**
	 * setter methods
	 */
	public BLEAuthBleModel setAppStatus(String app_status) {
		try {
			this.app_status = app_status;
			// Returns this model so calls can be chained; the other setters return nothing.
			return this;
		} catch (BLEAuthBleModelException e) {
			return null;
		}
	}
	
	/**
	 * Builds a new list with one BeaconInfo per map key, in the map's iteration order, e.g. {"S1":
	 * "c1", "S2": "c2"} gives two entries. A null map leaves the current list untouched, while an
	 * empty map replaces it with an empty list.
	 */
	public void setAuthBeaconInfo(Map<String,String> auth_beacon_info) {
		List<BeaconInfo> list = new ArrayList<BLEAuthBleModel.BeaconInfo>();
		if (auth_beacon_info != null) {
			Iterator<String> iterator = auth_beacon_info.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				BeaconInfo bi = new BeaconInfo();
				bi.serial_num = key;
				bi.crypto_code = auth_beacon_info.get(key);
				list.add(bi);
			}
			this.auth_beacon_info = list;
			DebugLog.d(StringConcatDecoder.concat(2257, ""), StringConcatDecoder.concat(15, "") + this.auth_beacon_info.size());
		}
	}
	
	public void setCorpCode(String corp_code) {
		try {
			this.corp_code = corp_code;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setMajor(String major) {
		try {
			this.major = major;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setMinor(String minor) {
		try {
			this.minor = minor;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setReqEnc(int req_enc) {
		try {
			this.req_enc = req_enc;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setSdkver(String sdkver) {
		try {
			this.sdkver = sdkver;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setServiceCode(String service_code) {
		try {
			this.service_code = service_code;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setSessionid(String sessionid) {
		try {
			this.sessionid = sessionid;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setUniqueId(String unique_id) {
		try {
			this.unique_id = unique_id;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setUseType(int use_type) {
		try {
			this.use_type = use_type;
		} catch (BLEAuthBleModelException e) {
		}
	}
	
	public void setUuid(String uuid) {
		try {
			this.uuid = uuid;
		} catch (BLEAuthBleModelException e) {
		}
	}

	/**
	 * getter methods
	 */
	public String getAppStatus() {
		return this.app_status;
	}
	
	/**
	 * Rebuilds a fresh HashMap from the list on every call, so changing the returned map leaves
	 * the model unchanged. If two entries share a serial number, the later entry's code wins.
	 * Returns null, not an empty map, while the list is null.
	 */
	public Map<String,String> getAuthBeaconInfo() {
		try {
			new BeaconInfo();
			Map<String,String> map = new HashMap<String, String>();
			if (auth_beacon_info != null) {
				for (int i = 0; i < auth_beacon_info.size(); i++) {
					map.put(auth_beacon_info.get(i).serial_num, auth_beacon_info.get(i).crypto_code);
				}
				return map;
			} else {
				return null;
			}
		
		} catch (BLEAuthBleModelException e) {
			return null;
		}
	}
	
	public String getCorpCode() {
		return this.corp_code;
	}
	
	public String getMajor() {
		return this.major;
	}
	
	public String getMinor() {
		return this.minor;
	}
	
	public int getReqEnc() {
		return this.req_enc;
	}
	
	public String getSdkver() {
		return this.sdkver;
	}
	
	public String getServiceCode() {
		return this.service_code;
	}
	
	public String getSessionid() {
		return this.sessionid;
	}
	
	public String getUniqueId() {
		return this.unique_id;
	}
	
	public int getUseType() {
		return this.use_type;
	}
	
	public String getUuid() {
		return this.uuid;
	}

	/**
	 * Implements the DataModel parse hook by delegating to parseJsonData_2 and returning its
	 * response typed as ResponseData, or null if a BLEAuthBleModelException escapes.
	 */
	@Override
	public ResponseData parseJsonData(Context context, Reader reader) {
		try {
			return parseJsonData_2(context, reader);		
		} catch (BLEAuthBleModelException e) {
			return null;
		}
	}

	/**
	 * Reads the whole body first, then tries it as a JSON object. Each field is read only when its
	 * key is present, so an absent key leaves the matching local null.
	 */
	public BLEAuthBleResponse parseJsonData_2(Context context, Reader reader) {
		String stringFromJson = readString(reader);
		DebugLog.d(StringConcatDecoder.concat(134, ""), StringConcatDecoder.concat(4, "") + stringFromJson);
		BLEAuthBleResponse authBleResponse = new BLEAuthBleResponse();
		
		try {
			JSONObject json = new JSONObject(stringFromJson);

			// Pretty-printed with a four-space indent, for the debug log only.
			DebugLog.d(StringConcatDecoder.concat(-38, ""), IndexHelper.indexOf("", 5) + json.toString(4));

			String sResult = null;
			if (json.has(IndexHelper.indexOf("", 67))) {
				sResult = json.getString(StringConcatDecoder.concat(-87, ""));
			}

			String sResult2 = null;
			if (json.has(StringConcatDecoder.concat(-10, ""))) {
				sResult2 = json.getString(StringConcatDecoder.concat(138, ""));
			}

			String authBeaconCount = null;
			if (json.has(IndexHelper.indexOf("", 1))) {
				authBeaconCount = json.getString(IndexHelper.indexOf("", -68));
			}

			JSONArray arraySerialNum = null;
			if (json.has(IndexHelper.indexOf("", -2))) {
				arraySerialNum = json.getJSONArray(StringConcatDecoder.concat(6, ""));
			}

			String aid = null;
			if (json.has(StringConcatDecoder.concat(403, ""))) {
				aid = json.getString(StringConcatDecoder.concat(40, ""));
			}

			String sessionId = null;
			if (json.has(IndexHelper.indexOf("", 273))) {
				sessionId = json.getString(StringConcatDecoder.concat(33, ""));
			}

			String contentsId = null;
			if (json.has(StringConcatDecoder.concat(-7, ""))) {
				contentsId = json.getString(IndexHelper.indexOf("", 3));
			}

			String code1 = null;
			if (json.has(IndexHelper.indexOf("", 2451))) {
				code1 = json.getString(IndexHelper.indexOf("", 705));
			}

			String code2 = null;
			if (json.has(IndexHelper.indexOf("", 38))) {
				code2 = json.getString(StringConcatDecoder.concat(168, ""));
			}

			String code3 = null;
			if (json.has(IndexHelper.indexOf("", 6))) {
				code3 = json.getString(StringConcatDecoder.concat(2173, ""));
			}

			String code4 = null;
			if (json.has(StringConcatDecoder.concat(2385, ""))) {
				code4 = json.getString(StringConcatDecoder.concat(3, ""));
			}

			String code5 = null;
			if (json.has(StringConcatDecoder.concat(697, ""))) {
				code5 = json.getString(StringConcatDecoder.concat(1209, ""));
			}

			String address = null;
			if (json.has(IndexHelper.indexOf("", 259))) {
				address = json.getString(IndexHelper.indexOf("", 99));
			}

			String floor = null;
			if (json.has(IndexHelper.indexOf("", 74))) {
				floor = json.getString(IndexHelper.indexOf("", 143));
			}

			String latitude = null;
			if (json.has(IndexHelper.indexOf("", 25))) {
				latitude = json.getString(IndexHelper.indexOf("", 4));
			}

			String longitude = null;
			if (json.has(IndexHelper.indexOf("", 6))) {
				longitude = json.getString(StringConcatDecoder.concat(31, ""));
			}

			String altitude = null;
			if (json.has(IndexHelper.indexOf("", 329))) {
				altitude = json.getString(StringConcatDecoder.concat(15, ""));
			}

			// When both result parts are present they are joined with no separator, e.g. "OK" and
			// "01" give "OK01"; otherwise only the first part is stored.
			if (sResult2 != null) {
				authBleResponse.setResult(sResult + "" + sResult2);
			} else {
				authBleResponse.setResult(sResult);
			}
			// "3" becomes 3, while a null or empty count leaves the response's count untouched. A
			// non-numeric count throws NumberFormatException out of this method, because only
			// JSONException is caught below.
			if (!TextUtils.isEmpty(authBeaconCount)) {
				authBleResponse.setAuthBeaconCount(Integer.parseInt(authBeaconCount));
			}

			// Serial numbers are read as strings in array order. The list reaches the response
			// only when the array key exists and holds at least one element.
			List<String> serialNumList = new ArrayList<String>();
			if (arraySerialNum != null) {
				JSONArray serialNums = json.getJSONArray(IndexHelper.indexOf("", 153));
				for (int i = 0; i < serialNums.length(); i++) {
					serialNumList.add(serialNums.getString(i));
					authBleResponse.setSerialNum(serialNumList);
				}
			}
			// These setters run unconditionally, so missing fields are stored on the response as
			// null rather than skipped.
			authBleResponse.setAid(aid);
			authBleResponse.setSessionId(sessionId);
			authBleResponse.setContentId(contentsId);
			authBleResponse.setCode1(code1);
			authBleResponse.setCode2(code2);
			authBleResponse.setCode3(code3);
			authBleResponse.setCode4(code4);
			authBleResponse.setCode5(code5);
			authBleResponse.setAddress(address);
			authBleResponse.setFloor(floor);
			authBleResponse.setLatitude(latitude);
			authBleResponse.setLongitude(longitude);
			authBleResponse.setAltitude(altitude);
		} catch (JSONException e) {
			// Not plain JSON: keep the raw (encrypted) body
			DebugLog.d(StringConcatDecoder.concat(164, ""), IndexHelper.indexOf("", 4) + stringFromJson);
			authBleResponse.setEncryptStr(stringFromJson);
		}
		// On normal completion the result is never null: it is either filled from JSON or holds
		// the raw body.
		return authBleResponse;
	}
}
