/*
 * Holds the parameters of a sound authentication request, including a location id, a check flag
 * and a query string, and binds itself to CreateUrl.DC_AUTH_SOUND through the DataModel
 * constructor. parseJsonData delegates to parseJsonData_2, which parses the response body as an
 * AuthSoundResponse. When Gson rejects the body as plain JSON, that method decrypts it with two
 * preference-stored values and parses it again.
 */
package com.garmenia.connection.model;

import android.content.Context;
import android.text.TextUtils;

import com.garmenia.IndexHelper;
import com.garmenia.StringConcatDecoder;
import com.garmenia.connection.CreateUrl;
import com.garmenia.connection.DataModel;
import com.garmenia.connection.response.AuthSoundResponse;
import com.garmenia.connection.response.ResponseData;
import com.garmenia.util.CommonUtil;
import com.garmenia.util.DebugLog;
import com.garmenia.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

public class AuthSoundModel extends DataModel
{
  String app_status;
  int chk_flag;
  String sdkver ;
  String service_code ;
  String corp_code ;
  long location_id;
  int req_enc;
  String unique_id;
  int use_type;
  String query;

  public AuthSoundModel() {
    super(CreateUrl.DC_AUTH_SOUND);
    // These four string parameters start null and stay null until their setters run.
    this.sdkver=null;
    this.corp_code=null;
    this.service_code=null;
    this.query=null;
  }
  
  public String getAppStatus() {
    return app_status;
  }
  
  public int getChkFlag() {
    return chk_flag;
  }
  
  public String getCorpCode() {
    return corp_code;
  }
  
  public long getLocationId() {
    return location_id;
  }
  
  public String getQuery() {
    return query;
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
  
  public String getUniqueId() {
    return unique_id;
  }
  
  public int getUseType() {
    return use_type;
  }
  
  public AuthSoundResponse parseJsonData_2(Context paramContext, Reader paramReader) {
    AuthSoundResponse localAuthSoundResponse = null;
    AuthSoundResponse localAuthSoundResponse2 = null;
    
    // Read once before the try, so the same text serves both the plain parse and the decryption
    // fallback.
    String base64Data = i(paramReader);
    
    try
    {
      Gson localGson = new Gson();
      // Valid JSON returns directly; an empty body makes Gson return null, which skips the
      // fallback and returns null.
      localAuthSoundResponse = (AuthSoundResponse)localGson
        .fromJson(base64Data, AuthSoundResponse.class);
    }
    catch (JsonSyntaxException localJsonSyntaxException)
    {
      // 平文のJSONでない場合は暗号化されたデータとして復号する
      if (!TextUtils.isEmpty(base64Data))
      {
        // The first stored value goes to the IV position and the second to the key position of
        // CommonUtil.decrypt; the two lookups use different helpers to build their preference
        // keys.
        String str1 = PreferencesUtil.getString(paramContext, StringConcatDecoder.concat(1107, ""), null);
        String str2 = PreferencesUtil.getString(paramContext, IndexHelper.indexOf("", 1007), null);
        // Without the stored key values the body can't be decrypted
        if (str1 == null || str2 == null) {
          return null;
        }
        // Decrypts the raw bytes of the body, using the platform default charset for all three
        // getBytes calls.
        String str3 = CommonUtil.decrypt(base64Data.getBytes(), 
          str1.getBytes(), 
          str2.getBytes());
        DebugLog.d(IndexHelper.indexOf("", 23), str3);
        Gson localGson2 = new Gson();
        // This parse runs inside the catch block, so invalid decrypted text throws
        // JsonSyntaxException out of the method rather than returning null.
        localAuthSoundResponse2 = (AuthSoundResponse)localGson2
          .fromJson(str3, AuthSoundResponse.class);
        localAuthSoundResponse = localAuthSoundResponse2;
      }
    }
    return localAuthSoundResponse;
  }
  
  @Override
  public ResponseData parseJsonData(Context paramContext, Reader paramReader) {
    ResponseData localResponseData = null;
    try {
      // JsonSyntaxException is not an AuthSoundModel$ParseException, so parse failures propagate
      // to the caller; paramContext is passed on for the preference lookups.
      localResponseData = parseJsonData_2(paramContext, paramReader);
    } catch (AuthSoundModel$ParseException e) {

    }
    return localResponseData;
  }
  
  public void setAppStatus(String app_status) {
    try {
      this.app_status = app_status;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setChkFlag(int chk_flag) {
    try {
      this.chk_flag = chk_flag;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setCorpCode(String corp_code) {
    try {
      this.corp_code = corp_code;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  /**
   * location_id is a long, unlike the int parameters chk_flag, req_enc and use_type.
   */
  public void setLocationId(long location_id) {
    try {
      this.location_id = location_id;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setQuery(String query) {
    try {
      this.query = query;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setReqEnc(int req_enc) {
    try {
      this.req_enc = req_enc;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setSdkver(String sdkver) {
    try {
      this.sdkver = sdkver;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setServiceCode(String service_code) {
    try {
      this.service_code = service_code;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setUniqueId(String unique_id) {
    try {
      this.unique_id = unique_id;
    } catch (AuthSoundModel$ParseException e) {

    }
  }
  
  public void setUseType(int use_type) {
    try {
      this.use_type = use_type;
    } catch (AuthSoundModel$ParseException e) {
    }
  }
}
