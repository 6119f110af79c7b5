/*
 * Holds the single location request interval, in milliseconds, for GPS genre bulk-fetch
 * geofencing. The value is set through the nested Builder, which rejects any interval of zero or
 * less when a setter is called and again in build. The three public presets work out to 900000 ms,
 * 300000 ms and 60000 ms.
 */
package com.zalrotix.api.util.geofencing.genre;

import java.util.concurrent.TimeUnit;

/**
 * GPSジャンルバルク取得MONITORINGの設定情報です.
 */
public final class GpsGenreBulkFetchGeofencingSettings {

    /**
     * 低精度モードの測位間隔(ms)
     */
    public static final long LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS = 15 * 60 * 1000;
    /**
     * 中精度モードの測位間隔(ms)
     */
    public static final long LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 5 * 60 * 1000;
    /**
     * 高精度モードの測位間隔(ms)
     */
    public static final long LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * Always positive: the private constructor is reached only from build, and build refuses zero
     * or less.
     */
    private final long locationRequestIntervalInMillis;

    private GpsGenreBulkFetchGeofencingSettings(Builder builder) {
        locationRequestIntervalInMillis = builder.locationRequestIntervalInMillis;
    }

    /**
     * MONITORING範囲に入っているかを判定する際の測位間隔(ms)を返します.
     *
     * @return 測位間隔(ms)
     */
    long getLocationRequestIntervalInMillis() {
        return locationRequestIntervalInMillis;
    }

    /**
     * {@link GpsGenreBulkFetchGeofencingSettings}を生成するためのビルダー。
     */
    public static final class Builder {

        /**
         * Starts at 0, so calling build without either setter fails the positive check.
         */
        private long locationRequestIntervalInMillis = 0;

        /**
         * MONITORING範囲に入っているかを判定する際の測位間隔(ms)を設定します.
         *
         * @param intervalInMillis 測位間隔(ms). 0より大きい値を指定してください。
         *
         * @return 自分のインスタンス
         */
        public Builder setLocationRequestInterval(long intervalInMillis) {
            if (intervalInMillis <= 0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }
            this.locationRequestIntervalInMillis = intervalInMillis;
            return this;
        }

        /**
         * MONITORING範囲に入っているかを判定する際の測位間隔(ms)を設定します.
         *
         * @param interval 測位間隔. 0より大きい値を指定してください。
         * @param unit 測位間隔の時間単位。
         * @return 自分のインスタンス
         */
        public Builder setLocationRequestInterval(long interval, TimeUnit unit) {
            // TimeUnit.toMillis truncates toward zero, so 2 minutes becomes 120000 but 500
            // microseconds becomes 0, which the next check rejects.
            long intervalInMillis = unit.toMillis(interval);
            if (intervalInMillis <= 0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }
            this.locationRequestIntervalInMillis = intervalInMillis;
            return this;
        }

        /**
         * {@link GpsGenreBulkFetchGeofencingSettings} を生成します.
         *
         * @return 設定内容を持つ{@link GpsGenreBulkFetchGeofencingSettings}
         */
        public GpsGenreBulkFetchGeofencingSettings build() {
            // This only fails for a Builder whose interval was never set, because each setter
            // already refuses values of 0 or less.
            if (this.locationRequestIntervalInMillis <= 0) {
                throw new IllegalArgumentException("locationRequestInterval must be positive number.");
            }
            return new GpsGenreBulkFetchGeofencingSettings(this);
        }
    }
}
