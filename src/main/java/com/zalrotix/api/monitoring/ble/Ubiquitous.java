/*
 * Immutable scan result for a Ubiquitous beacon: it passes the RSSI samples to Beacon and keeps
 * the ucode together with the send power, send count, send interval, version and low-battery flag.
 */
package com.zalrotix.api.monitoring.ble;

import java.util.Locale;

/**
 * ユビキタスを表します。
 */
public final class Ubiquitous extends Beacon {

    private final String ucode;
    private final int sendPower;
    private final int sendCount;
    private final int sendInterval;
    private final int version;
    private final boolean lowBattery;

    /**
     * Package-private, so only code in this package builds instances.
     */
    Ubiquitous(int[] rssis, String ucode, int sendPower, int sendCount, int sendInterval, int version, boolean lowBattery) {
        super(rssis);
        // Uppercased with Locale.ENGLISH so the ub_ key built by DefaultBeaconPointAdapter does
        // not depend on the device locale; a null ucode throws NullPointerException here.
        this.ucode = ucode.toUpperCase(Locale.ENGLISH);
        this.sendPower = sendPower;
        this.sendCount = sendCount;
        this.version = version;
        this.lowBattery = lowBattery;
        this.sendInterval = sendInterval;
    }

    /**
     * ucode を取得します。
     *
     * @return ucode
     */
    public String getUcode() {
        return ucode;
    }

    /**
     * 送信出力 を取得します。
     *
     * @return 送信出力
     */
    public int getSendPower() {
        return sendPower;
    }

    /**
     * 送信回数を取得します。
     *
     * @return 送信回数
     */
    public int getSendCount() {
        return sendCount;
    }

    /**
     * ユビキタスシステムのバージョンを取得します。
     *
     * @return ユビキタスシステムのバージョン
     */
    public int getVersion() {
        return version;
    }

    /**
     * バッテリ残量が低いか否かを取得します。
     *
     * @return バッテリ残量が低い場合 true
     */
    public boolean isLowBattery() {
        return lowBattery;
    }

    /**
     * 送信間隔を取得する。
     *
     * @return 送信間隔
     */
    public int getSendInterval() {
        return sendInterval;
    }
}
