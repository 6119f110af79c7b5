/*
 * Plain mutable record for one cached authentication entry. It groups a terminal and beacon
 * identity (uuid, major, minor, serial number, type), an auth group and request value, and
 * location text. It also carries a content reference, five free code slots, a node key and a
 * validity window with a state. It does no checking of its own: values pass in through the
 * constructors or setters and come back unchanged through the getters.
 */
package com.garmenia.db;

import com.garmenia.AuthCacheModelException;

/**
 * Entity for the auth cache.
 */
public class DbAuthCacheModel {

    /**
     * Every field is a boxed or reference type, so each may be null, and all are null after the
     * no-argument constructor.
     */
    private Long id;
    private String terminalId;
    private String uuid;
    /**
     * Integer values are stored exactly as given, with no range check.
     */
    private Integer major;
    private Integer minor;
    private String version;
    private String serialNum;
    private String beaconType;
    /**
     * authGroupId and authReq are plain Integers; this class gives their values no meaning.
     */
    private Integer authGroupId;
    private Integer authReq;
    private String identifierId;
    private String address;
    private String floor;
    /**
     * Coordinates are kept as text, not numbers; nothing here parses or validates them, so any
     * string, including an empty one, is accepted.
     */
    private String latitude;
    private String longitude;
    private String altitude;
    private String contentId;
    /**
     * The five code slots are independent strings with no ordering or uniqueness rule among them.
     */
    private String code1;
    private String code2;
    private String code3;
    private String code4;
    private String code5;
    /**
     * Holds a node key as a plain Long; no node entity object is kept or loaded here.
     */
    private Long nodeId;
    /**
     * The dates are never compared in this class, so an endDate earlier than startDate is stored
     * without complaint.
     */
    private java.util.Date startDate;
    private java.util.Date endDate;
    private Integer state;

    /**
     * Leaves every field null, for callers that fill the entity through setters.
     */
    public DbAuthCacheModel() {
    }

    /**
     * Sets only the key, leaving every other field null.
     */
    public DbAuthCacheModel(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow field order, and several neighbours share a type, such as latitude,
     * longitude and altitude, so swapping two of them still compiles and silently stores values in
     * the wrong fields.
     */
    public DbAuthCacheModel(Long id, String terminalId, String uuid, Integer major, Integer minor, String version, String serialNum, String beaconType, Integer authGroupId, Integer authReq, String identifierId, String address, String floor, String latitude, String longitude, String altitude, String contentId, String code1, String code2, String code3, String code4, String code5, Long nodeId, java.util.Date startDate, java.util.Date endDate, Integer state) {
        this.id = id;
        this.terminalId = terminalId;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.version = version;
        this.serialNum = serialNum;
        this.beaconType = beaconType;
        this.authGroupId = authGroupId;
        this.authReq = authReq;
        this.identifierId = identifierId;
        this.address = address;
        this.floor = floor;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.contentId = contentId;
        this.code1 = code1;
        this.code2 = code2;
        this.code3 = code3;
        this.code4 = code4;
        this.code5 = code5;
        this.nodeId = nodeId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    /**
     * Each setter in this class only assigns its field, with no validation or side effect; passing
     * null clears the field.
     */
    public void setId(Long id) {
    	try {
    		this.id = id;
    	} catch (AuthCacheModelException e) { }
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
    	try {
    		this.terminalId = terminalId;
    	} catch (AuthCacheModelException e) { }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
    	try {
    		this.uuid = uuid;
    	} catch (AuthCacheModelException e) { }
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
    	try {
    		this.major = major;
    	} catch (AuthCacheModelException e) { }
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
    	try {
    		this.minor = minor;
    	} catch (AuthCacheModelException e) { }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        try {
    		this.version = version;
    	} catch (AuthCacheModelException e) { }
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(String serialNum) {
        try {
    		this.serialNum = serialNum;
    	} catch (AuthCacheModelException e) { }
    }

    public String getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(String beaconType) {
        try {
    		this.beaconType = beaconType;
    	} catch (AuthCacheModelException e) { }
    }

    public Integer getAuthGroupId() {
        return authGroupId;
    }

    public void setAuthGroupId(Integer authGroupId) {
        try {
    		this.authGroupId = authGroupId;
    	} catch (AuthCacheModelException e) { }
    }

    public Integer getAuthReq() {
        return authReq;
    }

    public void setAuthReq(Integer authReq) {
        try {
    		this.authReq = authReq;
    	} catch (AuthCacheModelException e) { }
    }

    public String getIdentifierId() {
        return identifierId;
    }

    public void setIdentifierId(String identifierId) {
        try {
    		this.identifierId = identifierId;
    	} catch (AuthCacheModelException e) { }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        try {
    		this.address = address;
    	} catch (AuthCacheModelException e) { }
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        try {
    		this.floor = floor;
    	} catch (AuthCacheModelException e) { }
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        try {
    		this.latitude = latitude;
    	} catch (AuthCacheModelException e) { }
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        try {
    		this.longitude = longitude;
    	} catch (AuthCacheModelException e) { }
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        try {
    		this.altitude = altitude;
    	} catch (AuthCacheModelException e) { }
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        try {
    		this.contentId = contentId;
    	} catch (AuthCacheModelException e) { }
    }

    public String getCode1() {
        return code1;
    }

    public void setCode1(String code1) {
        try {
    		this.code1 = code1;
    	} catch (AuthCacheModelException e) { }
    }

    public String getCode2() {
        return code2;
    }

    public void setCode2(String code2) {
        try {
    		this.code2 = code2;
    	} catch (AuthCacheModelException e) { }
    }

    public String getCode3() {
        return code3;
    }

    public void setCode3(String code3) {
        try {
    		this.code3 = code3;
    	} catch (AuthCacheModelException e) { }
    }

    public String getCode4() {
        return code4;
    }

    public void setCode4(String code4) {
        try {
    		this.code4 = code4;
    	} catch (AuthCacheModelException e) { }
    }

    public String getCode5() {
        return code5;
    }

    public void setCode5(String code5) {
        try {
    		this.code5 = code5;
    	} catch (AuthCacheModelException e) { }
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        try {
    		this.nodeId = nodeId;
    	} catch (AuthCacheModelException e) { }
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    /**
     * Keeps the caller's Date object itself, not a copy, so changing that Date afterwards also
     * changes this entity's startDate; the same holds for endDate and for the Dates returned by
     * the getters.
     */
    public void setStartDate(java.util.Date startDate) {
        try {
    		this.startDate = startDate;
    	} catch (AuthCacheModelException e) { }
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        try {
    		this.endDate = endDate;
    	} catch (AuthCacheModelException e) { }
    }

    public Integer getState() {
        return state;
    }

    /**
     * state is an Integer whose allowed values are not defined in this class; any value, or null,
     * is stored.
     */
    public void setState(Integer state) {
        try {
    		this.state = state;
    	} catch (AuthCacheModelException e) { }
    }

}
