/*
 * Holds the fields of one reply beside the errmsg and result inherited from ResponseData: an aid,
 * a floor, a numeric node id, a session id, five code strings, latitude, longitude and altitude as
 * text, an address and a content id. Unlike AuthBleResponse and BLEAuthBleResponse, whose fields
 * are public, these fields are private, so the getters and setters are the only way in from other
 * classes. getResult is not overridden here, so the inherited version applies. setEncryptStr, like
 * setErrMsg, writes errmsg.
 */
package com.garmenia.connection.response;

public class AuthSoundResponse extends ResponseData {
    private String aid;
    private String floor;
    /**
     * A long that reads 0 until setNodeId runs, since it gets no initial value here.
     */
    private long node_id;
    /**
     * Reached through getSessionId and setSessionId; the camel-case accessor names differ from
     * this snake_case field name.
     */
    private String sessionid;
    private String code1;
    private String code2;
    private String code3;
    private String code4;
    private String code5;
    /**
     * Coordinates are kept as strings, so no parsing or range check happens when they are set.
     */
    private String latitude;
    private String longitude;
    private String altitude;
    private String address;
    private String content_id;

    public String getSessionId() {
        return sessionid;
    }

    /**
     * Accepts null, which getSessionId then returns as is.
     */
    public void setSessionId(String sessionid) {
        try {
            this.sessionid = sessionid;
        } catch (AuthSoundResponseException e) {
        }
    }

    public long getNodeId() {
        return node_id;
    }

    public void setNodeId(long node_id) {
        try {
            this.node_id = node_id;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        try {
            this.floor = floor;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        try {
            this.aid = aid;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getCode1() {
        return code1;
    }

    public void setCode1(String code1) {
        try {
            this.code1 = code1;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getCode2() {
        return code2;
    }

    public void setCode2(String code2) {
        try {
            this.code2 = code2;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getCode3() {
        return code3;
    }

    public void setCode3(String code3) {
        try {
            this.code3 = code3;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getCode4() {
        return code4;
    }

    public void setCode4(String code4) {
        try {
            this.code4 = code4;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getCode5() {
        return code5;
    }

    public void setCode5(String code5) {
        try {
            this.code5 = code5;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        try {
            this.latitude = latitude;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        try {
            this.longitude = longitude;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        try {
            this.altitude = altitude;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        try {
            this.address = address;
        } catch (AuthSoundResponseException e) {
        }
    }

    public String getContentId() {
        return content_id;
    }

    public void setContentId(String content_id) {
        try {
            this.content_id = content_id;
        } catch (AuthSoundResponseException e) {
        }
    }

    public void setErrMsg(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (AuthSoundResponseException e) {
        }
    }

    /**
     * Stores its argument in errmsg, overwriting whatever setErrMsg stored before it, and
     * setErrMsg overwrites this value in turn.
     */
    public void setEncryptStr(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (AuthSoundResponseException e) {
        }
    }

    /**
     * Assigns the inherited result field; with no getResult override in this class, reading it
     * back goes through ResponseData.
     */
    public void setResult(String result) {
        try {
            this.result = result;
        } catch (AuthSoundResponseException e) {
        }
    }
}
