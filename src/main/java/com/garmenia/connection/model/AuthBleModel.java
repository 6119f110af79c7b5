/*
 * Carries the parameters of a BLE authentication request (beacon UUID, major and minor, several
 * code strings and int settings, plus serial and crypto pairs) and parses a response body into an
 * AuthBleResponse. parseJsonData delegates to parseJsonData_2. That method first tries the body as
 * plain JSON. Only if Gson rejects it does it decrypt the body with two strings stored in
 * preferences and parse the decrypted text. The model is bound to CreateUrl.AS_AUTH_BLE through
 * the DataModel constructor.
 */
package com.garmenia.connection.model;

import android.content.Context;
import android.text.TextUtils;

import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;
import com.garmenia.connection.CreateUrl;
import com.garmenia.connection.DataModel;
import com.garmenia.connection.response.AuthBleResponse;
import com.garmenia.connection.response.ResponseData;
import com.garmenia.util.CommonUtil;
import com.garmenia.util.DebugLog;
import com.garmenia.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthBleModel extends DataModel
{
  String app_status;
  /**
   * Only this field is public; it is filled from a map by setAuthBeaconInfo rather than assigned a
   * list directly.
   */
  public List<BeaconInfo> auth_beacon_info;
  String major;
  String minor;
  int req_enc;
  String sdkver ;
  String service_code ;
  String corp_code ;
  String sessionid;
  String unique_id;
  int use_type;
  String uuid;
  
  public AuthBleModel() {
      super(CreateUrl.AS_AUTH_BLE);
      // Explicitly leaves these three string parameters null until their setters are called.
      this.sdkver=null;
      this.corp_code=null;
      this.service_code=null;
   }
  
  public String getAppStatus() {
    return app_status;
  }
  
  public List<BeaconInfo> getAuthBeaconInfo() {
      return auth_beacon_info;
   }
  
  public String getCorpCode() {
      return corp_code;
   }
  
  public String getMajor() {
      return major;
   }
   
   public String getMinor() {
      return minor;
   }
   
   public int getReqEnc() {
      return req_enc;
   }
   
   public String getSdkver() {
      return sdkver;
   }
   
   public String getServiceCode() {
      return service_code;
   }
   
   public String getSessionid() {
      return sessionid;
   }
   
   public String getUniqueId() {
      return unique_id;
   }
   
   public int getUseType() {
      return use_type;
   }
   
   public String getUuid() {
      return uuid;
   }
   
   public AuthBleResponse parseJsonData_2(Context paramContext, Reader paramReader) {
      AuthBleResponse authBleResponse = null;
      // The body is read before the try, so anything thrown by i is not handled by the JSON
      // fallback below.
      String json = i(paramReader);
      try {
         Gson gson = new Gson();
         // A well-formed JSON body returns here directly; an empty body makes Gson return null
         // without throwing, so the method returns null.
         authBleResponse = gson.fromJson(json, AuthBleResponse.class);
      } catch (JsonSyntaxException e) {
         // 平文のJSONでない場合は暗号化されたデータとして復号する
         if (!TextUtils.isEmpty(json)) {
            String iv;
            String key;
            String decrypted;
            String message;
            // Both values come from preferences under fixed keys; the first is passed in the IV
            // position and the second in the key position of CommonUtil.decrypt.
            iv = PreferencesUtil.getString(paramContext, StringConcatDecoder.concat(5, ""), null);
            key = PreferencesUtil.getString(paramContext, StringConcatDecoder.concat(21, ""), null);
            // Without the stored key values the body can't be decrypted
            if (iv == null || key == null) {
               return null;
            }
            // Decryption works on the raw body bytes, using the platform default charset for all
            // three getBytes calls; the decrypted text is logged and then parsed like a plain
            // body.
            decrypted = CommonUtil.decrypt(json.getBytes(), iv.getBytes(), key.getBytes());
            message = IndexHelper.indexOf("", 287);
            DebugLog.d(message, decrypted);
            Gson gson2 = new Gson();
            // If the decrypted text is still not valid JSON, this second fromJson throws
            // JsonSyntaxException out of the method, since it runs inside the catch block.
            authBleResponse = gson2.fromJson(decrypted, AuthBleResponse.class);
         }
      }
      return authBleResponse;
   }
  
  @Override
  public ResponseData parseJsonData(Context paramContext, Reader paramReader) {
    ResponseData localResponseData = null;
    try {
      // Only AuthBleModel$NullPointerException is caught here, so JsonSyntaxException from
      // parseJsonData_2 reaches the caller.
      localResponseData = parseJsonData_2(paramContext, paramReader);
    } catch (AuthBleModel$NullPointerException e) {
    }
    return localResponseData;
  }
  
  /**
   * Unlike the other setters, this one returns the model itself, so calls can be chained.
   */
  public AuthBleModel setAppStatus(String app_status) {
      AuthBleModel authBleModel = this;
      try {
         this.app_status = app_status;
      } catch (AuthBleModel$NullPointerException e) {
         authBleModel = null;
      }
      return authBleModel;
   }
  
  /**
   * Converts a map of serial number to crypto code into BeaconInfo objects, one per key, in the
   * map's key iteration order; e.g. {"S1":"c1","S2":"c2"} gives a two-element list and logs size
   * 2.
   */
  public void setAuthBeaconInfo(Map<String, String> beaconInfo) {
	   List<BeaconInfo> list = new ArrayList<BeaconInfo>();

	      // A null map leaves any previously set list in place; an empty map replaces it with an
	      // empty list.
	      if (beaconInfo != null) {
	         BeaconInfo beaconInfo2;
	         Iterator<String> it = beaconInfo.keySet().iterator();
	         while (it.hasNext()) {
	            beaconInfo2 = new BeaconInfo();
	            beaconInfo2.serial_num = it.next();
	            beaconInfo2.crypto_code = beaconInfo.get(beaconInfo2.serial_num);
	            list.add(beaconInfo2);
	         }
	         this.auth_beacon_info = list;
	         DebugLog.d(IndexHelper.indexOf("", 645),StringConcatDecoder.concat(4,"") + this.auth_beacon_info.size());
	      }	   
  }
    
   public void setCorpCode(String corp_code) {
      try {
         this.corp_code = corp_code;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
   public void setMajor(String major) {
      try {
         this.major = major;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
   public void setMinor(String minor) {
      try {
         this.minor = minor;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
   public void setReqEnc(int req_enc) {
      try {
         this.req_enc = req_enc;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
   public void setSdkver(String sdkver) {
      try {
         this.sdkver = sdkver;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
   public void setServiceCode(String service_code) {
      try {
         this.service_code = service_code;
      } catch (AuthBleModel$NullPointerException e){
      }
   }
   
   public void setSessionid(String sessionid) {
      try {
         this.sessionid = sessionid;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
   public void setUniqueId(String unique_id) {
      try {
         this.unique_id = unique_id;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
  
  public void setUseType(int use_type) {
      try {
         this.use_type = use_type;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
  
   public void setUuid(String uuid) {
      try {
         this.uuid = uuid;
      } catch (AuthBleModel$NullPointerException e) {
      }
   }
   
  /**
   * Inner, non-static class pairing one beacon serial number with its crypto code; its
   * package-private fields are set only by setAuthBeaconInfo.
   */
  public class BeaconInfo implements Serializable
  {
    String crypto_code;
    String serial_num;
  }
}
