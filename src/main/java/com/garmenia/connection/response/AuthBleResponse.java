/*
 * Holds the fields of one reply beside the errmsg and result inherited from ResponseData: an aid,
 * a floor, a session id, five code strings, latitude, longitude and altitude as text, an address,
 * a content id, a beacon count and a list of serial numbers. Every field here is public and also
 * has a getter and a setter that only read or assign it, so direct access and accessors see the
 * same value. getResult is overridden to join result and errmsg into one string. setEncryptStr
 * writes errmsg too, so its value shows up in that joined string.
 */
package com.garmenia.connection.response;

import android.text.TextUtils;

import java.util.List;

public class AuthBleResponse extends ResponseData {
    public String aid;
    public String floor;
    public String sessionid;
    public String code1;
    public String code2;
    public String code3;
    public String code4;
    public String code5;
    public String latitude;
    public String longitude;
    public String altitude;
    public String address;
    public String content_id;

    /**
     * Reads 0 until setAuthBeaconCount or a direct write sets it, since an int field defaults to
     * zero.
     */
    public int auth_beacon_count;
    /**
     * Null until set; setSerialNum stores the caller's list itself, not a copy, and getSerialNum
     * hands back that same list, so changes made through either reference show in this object.
     */
    public List<String> serial_num;

    public int getAuthBeaconCount() {
        return auth_beacon_count;
    }

    public void setAuthBeaconCount(int auth_beacon_count) {
        try {
            this.auth_beacon_count = auth_beacon_count;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getSessionId() {
        return sessionid;
    }

    public void setSessionId(String sessionid) {
        try {
            this.sessionid = sessionid;
        } catch (AuthBleResponseException e) {
        }
    }

    public List<String> getSerialNum() {
        return serial_num;
    }

    public void setSerialNum(List<String> serial_num) {
        try {
            this.serial_num = serial_num;
        } catch (AuthBleResponseException e) {
        }
    }
    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        try {
            this.floor = floor;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        try {
            this.aid = aid;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getCode1() {
        return code1;
    }

    public void setCode1(String code1) {
        try {
            this.code1 = code1;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getCode2() {
        return code2;
    }

    public void setCode2(String code2) {
        try {
            this.code2 = code2;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getCode3() {
        return code3;
    }

    public void setCode3(String code3) {
        try {
            this.code3 = code3;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getCode4() {
        return code4;
    }

    public void setCode4(String code4) {
        try {
            this.code4 = code4;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getCode5() {
        return code5;
    }

    public void setCode5(String code5) {
        try {
            this.code5 = code5;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        try {
            this.latitude = latitude;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        try {
            this.longitude = longitude;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        try {
            this.altitude = altitude;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        try {
            this.address = address;
        } catch (AuthBleResponseException e) {
        }
    }

    public String getContentId() {
        return content_id;
    }

    public void setContentId(String content_id) {
        try {
            this.content_id = content_id;
        } catch (AuthBleResponseException e) {
        }
    }

    public void setErrMsg(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (AuthBleResponseException e) {
        }
    }

    /**
     * Writes its argument into errmsg, the same field setErrMsg writes, so whichever of the two
     * runs last decides what getResult appends.
     */
    public void setEncryptStr(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (AuthBleResponseException e) {
        }
    }

    public void setResult(String result) {
        try {
            this.result = result;
        } catch (AuthBleResponseException e) {
        }
    }

    /**
     * Joins result and errmsg. When TextUtils.isEmpty finds errmsg null or empty, result is
     * returned unchanged; otherwise the return is result, a comma, then errmsg. For example,
     * result "OK" with errmsg "E1" gives "OK,E1". A null result with a non-empty errmsg gives
     * "null,E1" through string concatenation.
     */
    @Override
    public String getResult() {
        String result = null;

        try {
            result = TextUtils.isEmpty(errmsg) ? this.result : this.result + "," + this.errmsg;
        } catch (AuthBleResponseException e) {
        }

        return result;
    }
}
