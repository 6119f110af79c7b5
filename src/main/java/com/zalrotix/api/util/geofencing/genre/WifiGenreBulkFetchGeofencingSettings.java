/*
 * Holds the Wi-Fi scan interval, in milliseconds, for genre bulk-fetch geofencing. The Builder
 * enforces a floor of 2000 ms in its setters and again in build. The three public presets are
 * 300000, 60000 and 10000 ms, all above that floor.
 */
package com.zalrotix.api.util.geofencing.genre;

import java.util.concurrent.TimeUnit;

/**
 * WIFIジャンルバルク取得MONITORINGの設定情報です.
 */
public final class WifiGenreBulkFetchGeofencingSettings {

    /**
     * スキャン間隔の最小値(ms)
     */
    private static final long MIN_SCAN_INTERVAL_IN_MILLIS = 2000;

    /**
     * 低精度モード時のスキャン間隔(ms)
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 5 * 60 * 1000;

    /**
     * 中精度モード時のスキャン間隔(ms)
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * 高精度モード時のスキャン間隔(ms)
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 10 * 1000;

    /**
     * At least 2000 ms in every instance, since build is the only path to the private constructor.
     */
    private final long scanIntervalInMillis;

    private WifiGenreBulkFetchGeofencingSettings(Builder builder) {
        scanIntervalInMillis = builder.scanIntervalInMillis;
    }

    /**
     * MONITORING中の電波をスキャンする頻度(ms)を返します.
     *
     * @return スキャンする頻度(ms)
     */
    long getScanIntervalInMillis() {
        // Package-private, so only code in this package can read it; WifiGenreBulkFetchGeofencing
        // passes it on as the detector's scan interval.
        return scanIntervalInMillis;
    }

    /**
     * {@link WifiGenreBulkFetchGeofencingSettings}を生成するためのビルダー。
     */
    public static final class Builder {

        /**
         * Defaults to 0, which is below the floor, so build throws unless a setter has run.
         */
        private long scanIntervalInMillis;

        /**
         * MONITORING中の電波をスキャンする頻度(ms)を設定します.
         *
         * <p>
         * MONITORING範囲に入っているかを判定する際の電波のスキャン頻度を設定します.
         * </p>
         *
         * @param intervalInMillis スキャン頻度(ms)。 2000ms以上の値を指定する必要があります。
         * @return 指定したスキャン間隔を持つ{@link Builder}
         * @throws IllegalArgumentException
         *         2000ms未満の値を指定した場合
         */
        public Builder setScanInterval(long intervalInMillis) {
            // For example, 2000 is accepted and 1999 is rejected.
            if (intervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException(
                        "interval must be greater than or equal to 2000ms.");
            }
            this.scanIntervalInMillis = intervalInMillis;
            return this;
        }

        /**
         * MONITORING中の電波をスキャンする頻度(ms)を設定します.
         *
         * <p>
         * MONITORING範囲に入っているかを判定する際の電波のスキャン頻度を設定します.
         * </p>
         * @param interval スキャン頻度。2000ms以上の値を指定する必要があります。
         * @param unit スキャン頻度の時間単位。
         * @return 自分のインスタンス
         *
         * @throws IllegalArgumentException
         *      <ul>
         *          <li>unitがnullの場合</li>
         *          <li>2000ms未満の値を指定した場合</li>
         *      </ul>
         */
        public Builder setScanInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // Converts the value and then reuses the millisecond check. 2 seconds gives 2000 and
            // passes, while 1999999 microseconds truncates to 1999 and fails.
            return setScanInterval(unit.toMillis(interval));
        }

        /**
         * {@link WifiGenreBulkFetchGeofencingSettings} を生成します.
         *
         * @return 設定内容を持つ{@link WifiGenreBulkFetchGeofencingSettings}
         */
        public WifiGenreBulkFetchGeofencingSettings build() {
            // This only triggers when no setter was called, because each setter throws on anything
            // below 2000.
            if (scanIntervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("scan interval must be set.");
            }
            return new WifiGenreBulkFetchGeofencingSettings(this);
        }
    }
}
