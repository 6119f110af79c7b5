/*
 * Base type for a scanned beacon, carrying the RSSI readings collected for it during one scan.
 */
package com.zalrotix.api.monitoring.ble;

/**
 * BLE/Beacon の情報を扱います。
 */
public abstract class Beacon {
    private final int[] rssis;

    Beacon(int[] rssis) {
        this.rssis = rssis;
    }

    /**
     * 過去のRSSIを取得します。
     *
     * @return RSSIの配列
     */
    public int[] getRssis() {
        return rssis;
    }
}
