/*
 * Holds the GpsPoint and time of one GPS enter or exit event; the package-private constructor
 * means only package code such as GpsDetector creates it, and getTimestamp returns the same Date
 * object it was given.
 */
package com.zalrotix.api.monitoring.gps;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.monitoring.EventInfo;

import java.util.Date;

/**
 * GPSの入検知イベント情報
 */
public final class GpsEventInfo implements EventInfo {

    private final GpsPoint point;
    private final Date timestamp;

    GpsEventInfo(GpsPoint point, Date timestamp) {
        this.point = point;
        this.timestamp = timestamp;
    }

    /**
     * 入検知イベントが発生した{@link GpsPoint}を取得する。
     *
     * @return 入検知イベントが発生した{@link GpsPoint}
     */
    public GpsPoint getPoint() {
        return this.point;
    }

    /**
     * 入検知イベントが発生した日時を取得する。
     *
     * @return 入検知イベントが発生した日時
     */
    public Date getTimestamp() {
        return this.timestamp;
    }
}
