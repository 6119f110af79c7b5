/*
 * Mutable holder for one device's location and identity strings: every field is a public String,
 * with no constructor, checks or methods.
 */
package com.garmenia.model;

public class DeviceInfo {
    public String code1;
    public String address;
    public String floor;
    public String content_id;
    public String code2;
    public String code3;
    public String code4;
    public String code5;
    public String latitude;
    public String longitude;
    public String altitude;
    public String device;
    public String aid;
}
