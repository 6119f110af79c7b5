/*
 * Enter event data for a Ubiquitous point: the base class keeps the point, time, RSSI samples and
 * transmit power, and this class adds the send count, send interval, version and low-battery flag.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.UbiquitousPoint;

import java.util.Date;

/**
 * ユビキタスの入検知イベント情報
 */
public final class UbiquitousEventInfo extends BeaconEventInfo {
    private final int sendCount;
    private final int sendInterval;
    private final int version;
    private final boolean lowBattery;

    /**
     * Parameter order is sendInterval, sendCount, lowBattery, version, unlike the Ubiquitous
     * constructor's sendCount, sendInterval, version, lowBattery; callers must match it, since a
     * swap of same-typed values still compiles.
     */
    UbiquitousEventInfo(UbiquitousPoint point, Date timestamp, int[] rssis, int txPower, int sendInterval,
                        int sendCount, boolean lowBattery, int version) {
        super(point, timestamp, rssis, txPower);
        this.sendCount = sendCount;
        this.sendInterval = sendInterval;
        this.lowBattery = lowBattery;
        this.version = version;
    }

    /**
     * 入検知イベントが発生した{@link UbiquitousPoint}を取得する。
     *
     * @return 入検知イベントが発生した{@link UbiquitousPoint}
     */
    @Override
    public UbiquitousPoint getPoint() {
        return (UbiquitousPoint) super.getPoint();
    }

    /**
     * 送信間隔を取得する。
     *
     * @return 送信間隔
     */
    public int getSendInterval() {
        return sendInterval;
    }

    /**
     * 送信回数を取得します。
     * @return 送信回数
     */
    public int getSendCount() {
        return sendCount;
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
     * ユビキタスシステムのバージョンを取得します。
     *
     * @return ユビキタスシステムのバージョン
     */
    public int getVersion() {
        return version;
    }
}
