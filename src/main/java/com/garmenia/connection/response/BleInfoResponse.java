/*
 * Holds a reply made of a list of Bles entries plus start_date and end_date strings, beside the
 * inherited errmsg and result. Each Bles entry describes one item by serial number, aid, floor,
 * uuid, beacon type, major and minor, content id, coordinates as text, five codes, an int state,
 * an address, an auth_req string and an int auth_group_id, with one setter and one getter per
 * field. bles, start_date and end_date are public and have no accessors, so callers read and write
 * them directly. setEncryptStr writes errmsg just as setErrMsg does.
 */
package com.garmenia.connection.response;

import java.util.List;

public class BleInfoResponse extends ResponseData {
    /**
     * Null until assigned; no constructor or initializer in this class fills it.
     */
    public List<Bles> bles;
    /**
     * Dates are plain strings, with no parsing or format check in this class.
     */
    public String start_date;
    public String end_date;

    public void setResult(String result) {
        try {
            this.result = result;
        } catch (BleInfoResponseException e) {
        }
    }

    public void setErrMsg(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (BleInfoResponseException e) {
        }
    }

    /**
     * Stores its argument in errmsg, so it and setErrMsg overwrite each other; this class does not
     * override getResult.
     */
    public void setEncryptStr(String errmsg) {
        try {
            this.errmsg = errmsg;
        } catch (BleInfoResponseException e) {
        }
    }

    /**
     * Non-static inner class: creating one with new needs an enclosing BleInfoResponse, as in
     * outer.new Bles(), and every entry keeps a reference to that outer object.
     */
    public class Bles {
        /**
         * These fields carry no access modifier, so code in com.garmenia.connection.response can
         * read and write them directly as well as through the accessors.
         */
        String serial_num;
        String aid;
        String floor;
        String uuid;
        String beacon_type;
        /**
         * major and minor are strings here, so no numeric range is enforced on them.
         */
        String major;
        String minor;
        String content_id;
        String latitude;
        String longitude;
        String altitude;
        String code1;
        String code2;
        String code3;
        String code4;
        String code5;
        /**
         * state and auth_group_id are ints, so an entry that was never assigned them reads 0 from
         * getState and getAuthGroupId.
         */
        int state;
        String address;
        /**
         * auth_req is held as a string, not a boolean; getAuthReq returns whatever text was
         * stored, including null.
         */
        String auth_req;
        int auth_group_id;

        /**
         * Each setter takes a final parameter and only assigns it to the matching field, with no
         * validation, so null or empty strings are stored as given.
         */
        public void setSerialNum(final String serial_num) {
            try {
                this.serial_num = serial_num;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setAid(final String aid) {
            try {
                this.aid = aid;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setFloor(final String floor) {
            try {
                this.floor = floor;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setUuid(final String uuid) {
            try {
                this.uuid = uuid;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setBeaconType(final String beacon_type) {
            try {
                this.beacon_type = beacon_type;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setMajor(final String major) {
            try {
                this.major = major;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setMinor(final String minor) {
            try {
                this.minor = minor;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setContentId(final String content_id) {
            try {
                this.content_id = content_id;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setLatitude(final String latitude) {
            try {
                this.latitude = latitude;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setLongitude(final String longitude) {
            try {
                this.longitude = longitude;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setAltitude(final String altitude) {
            try {
                this.altitude = altitude;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setCode1(final String code1) {
            try {
                this.code1 = code1;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setCode2(final String code2) {
            try {
                this.code2 = code2;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setCode3(final String code3) {
            try {
                this.code3 = code3;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setCode4(final String code4) {
            try {
                this.code4 = code4;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setCode5(final String code5) {
            try {
                this.code5 = code5;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setState(final int state) {
            try {
                this.state = state;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setAddress(final String address) {
            try {
                this.address = address;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setAuthReq(final String auth_req) {
            try {
                this.auth_req = auth_req;
            } catch (BleInfoResponseException e) {
            }
        }

        public void setAuthGroupId(final int auth_group_id) {
            try {
                this.auth_group_id = auth_group_id;
            } catch (BleInfoResponseException e) {
            }
        }

        /**
         * Getters return the stored fields unchanged, giving null for any string field that was
         * never set.
         */
        public String getSerialNum() {
            return serial_num;
        }

        public String getAid() {
            return aid;
        }

        public String getFloor() {
            return floor;
        }

        public String getUuid() {
            return uuid;
        }

        public String getBeaconType() {
            return beacon_type;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

        public String getContentId() {
            return content_id;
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

        public int getState() {
            return state;
        }

        public String getAddress() {
            return address;
        }

        public String getAuthReq() {
            return auth_req;
        }

        public int getAuthGroupId() {
            return auth_group_id;
        }
    }
}
