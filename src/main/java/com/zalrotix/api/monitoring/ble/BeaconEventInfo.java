/*
 * Holds what one enter, exit or range event reports: the point, its time, and the scanned beacon's
 * RSSIs and tx power.
 */
package com.zalrotix.api.monitoring.ble;

import android.support.annotation.Nullable;

import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.monitoring.EventInfo;

import java.util.Date;

/**
 * ビーコンから得られる情報を保持するクラスです。このインスタンスはEnter/Exit/Range時に通知されます。
 */
public abstract class BeaconEventInfo implements EventInfo {
    private final Date timestamp;
    private final BeaconPoint point;
    private final int[] rssis;
    private final int txPower;

    BeaconEventInfo(BeaconPoint point, Date timestamp, int[] rssis, int txPower) {
        this.point = point;
        // Copies the Date so later changes to the caller's object do not alter the stored time; a
        // null timestamp throws NullPointerException.
        this.timestamp = new Date(timestamp.getTime());
        this.rssis = rssis;
        this.txPower = txPower;
    }

    /**
     * イベントが発生したポイントを取得します。
     *
     * @return {@link BeaconPoint}
     */
    public BeaconPoint getPoint() {
        return point;
    }

    /**
     * イベントが発生したタイムスタンプを取得します。
     *
     * @return タイムスタンプ
     */
    public Date getTimestamp() {
        // Returns a fresh copy, so callers cannot change the stored time.
        return new Date(timestamp.getTime());
    }

    /**
     * Beacon から得られたRSSI群を取得します。
     *
     * @return RSSIの配列
     */
    @Nullable
    public int[] getRssis() {
        // Returned as stored, without copying; null when the event had no beacon data, such as an
        // exit.
        return rssis;
    }

    /**
     * ビーコンの送信出力を返します。ビーコンの情報がない場合は {@link Integer#MAX_VALUE} を返します。
     *
     * @return ビーコンのTxPower
     */
    public int getTxPower() {
        return txPower;
    }
}
