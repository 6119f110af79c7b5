package com.zalrotix.api.monitoring.ble;

import java.util.Locale;

/**
 * Tracker を表します。
 */
public final class TrackR extends Beacon {

    private final String id;

    //calibrated TxPower at 1m
    private final int txPower;

    TrackR(int[] rssis, String id, int txPower) {
        super(rssis);
        // Upper-cased with Locale.ENGLISH. The adapter keys on this value, so a null id throws
        // NullPointerException.
        this.id = id.toUpperCase(Locale.ENGLISH);
        this.txPower = txPower;
    }

    /**
     * ID を取得します。
     *
     * @return ID
     */
    public String getId() {
        return id;
    }

    /**
     * 1m の位置での受信信号強度を取得します。
     *
     * @return 1m の位置での受信信号強度
     */
    public int getTxPower() {
        return txPower;
    }
}
