package com.zalrotix.api.monitoring.ble;

import java.util.Locale;

/**
 * iBeacon を表します。
 */
public final class IBeacon extends Beacon {

    private final String uuid;
    private final int major;
    private final int minor;

    //calibrated TxPower at 1m
    private final int txPower;

    /**
     * A null uuid throws NullPointerException here.
     */
    IBeacon(int[] rssis, String uuid, int major, int minor, int txPower) {
        super(rssis);
        // Upper-cased with Locale.ENGLISH so the result and the adapter's key do not depend on the
        // device locale.
        this.uuid = uuid.toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    /**
     * 1m の位置での受信信号強度を取得します。（calibrated TxPower)
     *
     * @return 1m の位置での受信信号強度
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * UUID を取得します。
     *
     * @return UUID
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * major を取得します。
     *
     * @return major
     */
    public int getMajor() {
        return major;
    }

    /**
     * minor を取得します。
     *
     * @return minor
     */
    public int getMinor() {
        return minor;
    }



}
