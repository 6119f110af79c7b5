/*
 * Holds one scanned BLE beacon reading: UUID, major, minor, signal strength, timestamp and an
 * associated node id. The constructor fills the reading itself. The node id is assigned later
 * through setNodeId. toString renders all six fields on one line.
 */
package com.garmenia.dbs.ale.service.sensor;

import com.garmenia.StringConcatDecoder;
import com.garmenia.IndexHelper;
import com.garmenia.ScanResultException;

/**
 * BLEデバイスをスキャンした結果を表すクラス
 */
public class AsBtLEScanResult {
    private String uuid;
    private String major;
    private String minor;
    /**
     * Signal strength as an int reported by the scan, stored without range checks.
     */
    private int rssi;
    private long timestamp;
    /**
     * Neither constructor sets this field, so it reads 0 until setNodeId is called.
     */
    private int nodeId;

    /**
     * Leaves the string fields null and the numeric fields 0, to be filled through the setters.
     */
    public AsBtLEScanResult() {
    }

    /**
     * @param uuid スキャンしたビーコンのUUID
     * @param major スキャンしたビーコンのMajor
     * @param minor スキャンしたビーコンのMinor
     * @param rssi スキャンしたビーコンのrssi
     * @param timestamp 日付
     */
    public AsBtLEScanResult(String uuid, String major, String minor, int rssi, long timestamp) {
        // Major and minor are kept as strings exactly as passed. No format is checked.
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public String getMajor() {
        return this.major;
    }

    public String getMinor() {
        return this.minor;
    }

    public int getNodeId() {
        return this.nodeId;
    }

    public int getRssi() {
        return this.rssi;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setMajor(String major) {
        try {
            this.major = major;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
    }

    public void setMinor(String minor) {
        try {
            this.minor = minor;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
    }

    public void setNodeId(int nodeId) {
        try {
            this.nodeId = nodeId;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
    }

    public void setRssi(int rssi) {
        try {
            this.rssi = rssi;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
    }

    public void setTimestamp(long timeStamp) {
        try {
            this.timestamp = timeStamp;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
    }

    public void setUuid(String uuid) {
        try {
            this.uuid = uuid;
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
    }

    @Override
    public String toString() {
        String result = null;
        try {
            // Label fragments come from StringConcatDecoder.concat and IndexHelper.indexOf. The
            // field values are appended in the order uuid, major, minor, rssi, timestamp, nodeId,
            // and a literal "]" closes the text. Null strings are printed as "null".
            result = StringConcatDecoder.concat(5, "DuEdlFN_noaBtafxa6Lmls\u007f!") + this.uuid + IndexHelper.indexOf("+(dkac\u007f3", 135) + this.major
                    + StringConcatDecoder.concat(35, "/$hoig{7") + this.minor
                    + StringConcatDecoder.concat(6, "*'zzyb1") + this.rssi
                    + IndexHelper.indexOf("if3!$/88,#?m", 1989) + this.timestamp
                    + StringConcatDecoder.concat(-66, "2?..&&\r!{") + this.nodeId
                    + "]";
        }
        // CHECKER OFF EmptyBlock|CommentRequired
        catch (ScanResultException e) { }
        // CHECKER ON
        return result;
    }
}
