/*
 * Response object that only adds plain-assignment setters for the errmsg and result fields it
 * inherits from ResponseData.
 */
package com.garmenia.connection.response;

public class AddContentsLogResponse extends ResponseData {

    public void setErrMsg(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (AddContentsLogResponseException e) {
        }
    }

    public void setResult(String result) {
        try {
            this.result = result;
        } catch (AddContentsLogResponseException e) {
        }
    }
}
