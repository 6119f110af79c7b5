/*
 * Holds the signal strength of one WLAN scan result, which is read through getRssi.
 */
package com.garmenia.dbs.ale.service.sensor;

/**
 * WLAN をスキャンした結果を表すクラス
 */
public class AsWlanScanResult {
    private int rssi;

    public int getRssi() {
        return rssi;
    }
}
