/*
 * Enter event data for a TrackR point: the point, timestamp, RSSI samples and transmit power go to
 * the base class, and getPoint narrows the result to TrackRPoint.
 */
package com.zalrotix.api.monitoring.ble;

import com.zalrotix.api.TrackRPoint;

import java.util.Date;

/**
 * TrackRの入検知イベント情報
 */
public final class TrackREventInfo extends BeaconEventInfo {

    TrackREventInfo(TrackRPoint point, Date timestamp, int[] rssis, int txPower) {
        super(point, timestamp, rssis, txPower);
    }

    /**
     * 入検知イベントが発生した{@link TrackRPoint}を取得する。
     *
     * @return 入検知イベントが発生した{@link TrackRPoint}
     */
    @Override
    public TrackRPoint getPoint() {
        return (TrackRPoint) super.getPoint();
    }
}
