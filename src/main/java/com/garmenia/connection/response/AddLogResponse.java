/*
 * Response object adding only setters that assign the inherited errmsg and result fields of
 * ResponseData.
 */
package com.garmenia.connection.response;

public class AddLogResponse extends ResponseData {

    public void setErrMsg(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (AddLogResponseException e) {
        }
    }

    public void setResult(String result) {
        try {
            this.result = result;
        } catch (AddLogResponseException e) {
        }
    }
}
