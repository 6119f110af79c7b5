/*
 * Request model bound to CreateUrl.ADD_LOG through the DataModel constructor, holding a list of
 * LogList entries and a unique id. parseJsonData delegates to parseJsonData_2, which maps the
 * response text to an AddLogResponse with Gson.
 */
package com.garmenia.connection.model;

import android.content.Context;

import com.garmenia.connection.CreateUrl;
import com.garmenia.connection.DataModel;
import com.garmenia.connection.response.AddLogResponse;
import com.garmenia.connection.response.ResponseData;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.List;

public class AddLogModel extends DataModel
{
  List<LogList> log_list;
  /**
   * Backing field for getUniqueId and setUniqueId.
   */
  String un_i;
  
  public AddLogModel() {
    super(CreateUrl.ADD_LOG);
  }
  
  public List<LogList> getLogList() {
    return log_list;
  }
  
  public String getUniqueId() {
    return un_i;
  }
  
  public void setLogList(List<LogList> log_list)
  {
    try
    {
      // Stores the caller's list reference, not a copy, so later changes to that list are visible
      // here.
      this.log_list = log_list;
    }
    catch (AddLogModel$Exception e)
    {

    }
  }
  
  public void setUniqueId(String uniqueId) {
    try {
      this.un_i = uniqueId;
    }
    catch (AddLogModel$Exception e) {

    }
  }
  
  public AddLogResponse parseJsonData_2(Context paramContext, Reader paramReader) {
    AddLogResponse addLogResponse = null;
    try {
      String json = i(paramReader);

      Gson gson = new Gson();

      // A null or empty body gives a null response; invalid JSON raises JsonSyntaxException past
      // this catch.
      addLogResponse = gson.fromJson(json, AddLogResponse.class);
    } catch (AddLogModel$Exception e) {
    }
    return addLogResponse;
  }
  
  @Override
  public ResponseData parseJsonData(Context paramContext, Reader paramReader) {
    ResponseData localResponseData = null;

    try {
      localResponseData = parseJsonData_2(paramContext, paramReader);
    } catch (AddLogModel$Exception e) {
    }
    return localResponseData;
  }
}
