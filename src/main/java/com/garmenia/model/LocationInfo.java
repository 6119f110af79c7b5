/*
 * Immutable holder for one location record's identifiers, address, floor and coordinates: the
 * constructor fills every private field, and only getters follow, so values cannot change after
 * construction.
 */
package com.garmenia.model;

public class LocationInfo {
    private String sessionId;
    private String code1;
    private String code2;
    private String code3;
    private String code4;
    private String code5;
    private String address;
    private String floor;
    private String contentId;
    private String latitude;
    private String longitude;
    private String altitude;
    private String aid;

    /**
     * Parameters run aid, sessionId, contentId, code1 to code5, address, floor, latitude,
     * longitude, altitude, an order unlike the field declarations; since all are String, swapped
     * arguments still compile and are stored silently. Coordinates are kept as the given text,
     * unparsed.
     */
    public LocationInfo(String aid, String sessionId, String contentId, String code1, String code2, String code3, String code4, String code5, String address, String floor, String latitude, String longitude, String altitude) {
        this.aid = aid;
        this.sessionId = sessionId;
        this.contentId = contentId;
        this.code1 = code1;
        this.code2 = code2;
        this.code3 = code3;
        this.code4 = code4;
        this.code5 = code5;
        this.address = address;
        this.floor = floor;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public String getAid() {
        return aid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getCode1() {
        return code1;
    }

    public String getCode2() {
        return code2;
    }

    public String getCode3() {
        return code3;
    }

    public String getCode4() {
        return code4;
    }

    public String getCode5() {
        return code5;
    }

    public String getAddress() {
        return address;
    }

    public String getFloor() {
        return floor;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getAltitude() {
        return altitude;
    }
}
