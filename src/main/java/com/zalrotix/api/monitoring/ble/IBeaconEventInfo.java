/*
 * Enter event data for an iBeacon point: the point, timestamp, RSSI samples and calibrated
 * transmit power go to the base class, and getPoint narrows the result to IBeaconPoint.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.IBeaconPoint;

import java.util.Date;

/**
 * iBeaconの入検知イベント情報
 */
public final class IBeaconEventInfo extends BeaconEventInfo {

    IBeaconEventInfo(IBeaconPoint point, Date timestamp, int[] rssis, int txPower) {
        super(point, timestamp, rssis, txPower);
    }

    /**
     * 入検知イベントが発生した{@link IBeaconPoint}を取得する。
     *
     * @return 入検知イベントが発生した{@link IBeaconPoint}
     */
    @Override
    public IBeaconPoint getPoint() {
        return (IBeaconPoint)super.getPoint();
    }
}
