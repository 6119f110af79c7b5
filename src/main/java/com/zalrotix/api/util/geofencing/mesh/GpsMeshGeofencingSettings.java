/*
 * Holds the GPS mesh settings: a required location request interval, plus an optional cache
 * expiration time and an optional maximum cache count. The Builder validates each value as it is
 * set, and build only checks that the interval was given. Every instance therefore has a positive
 * interval, a positive expiration and a count of zero or more, where zero means unlimited and is
 * also the default.
 */
package com.zalrotix.api.util.geofencing.mesh;

import java.util.concurrent.TimeUnit;

/**
 * GPSメッシュ判定MONITORINGの設定情報です.
 */
public final class GpsMeshGeofencingSettings {

    /**
     * 位置情報キャッシュ件数無制限を表す定数です.
     * <p>
     * {@link Builder#setMaxCacheCount(int)}と一緒に使うことで、キャッシュ件数無制限を指定できます。
     * </p>
     */
    public static final int CACHE_COUNT_UNLIMITED = 0;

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
     * Always above 0, because build rejects an unset interval and the setter rejects 0 or less.
     */
    private long locationRequestIntervalInMillis;
    /**
     * Above 0; it is 259200000 ms, which is 72 hours, unless a setter changed it.
     */
    private long cacheExpirationDurationInMillis;
    /**
     * Zero or more, where 0 means no limit.
     */
    private int maxCacheCount;

    private GpsMeshGeofencingSettings(Builder builder) {
        locationRequestIntervalInMillis = builder.locationRequestIntervalInMillis;
        cacheExpirationDurationInMillis = builder.cacheExpirationDurationInMillis;
        maxCacheCount = builder.maxCacheCount;
    }

    /**
     * MONITORING範囲に入っているかを判定する際の測位間隔(ms)を返します.
     *
     * @return 測位間隔(ms)
     */
    long getLocationRequestIntervalInMillis() {
        // Package-private; GpsMeshGeofencing reads it for each new geofencer and when it rebuilds
        // the settings with a new interval.
        return locationRequestIntervalInMillis;
    }

    /**
     * キャッシュの有効期限を返します.
     *
     * @return キャッシュの有効期限(ミリ秒)
     */
    long getCacheExpirationDurationInMillis() {
        return cacheExpirationDurationInMillis;
    }

    /**
     * キャッシュの最大件数を返します.
     *
     * @return キャッシュの最大件数。{@link #CACHE_COUNT_UNLIMITED} の場合は無制限です。
     */
    int getMaxCacheCount() {
        return maxCacheCount;
    }

    /**
     * {@link GpsMeshGeofencingSettings}を生成するためのビルダー。
     *
     * <p>
     * 各種設定項目のデフォルト値は以下の通りです。
     *
     * <ul>
     *     <li>キャッシュの最大件数: {@link #CACHE_COUNT_UNLIMITED}と等しい（キャッシュの最大件数無制限）</li>
     *     <li>キャッシュの有効期限: 72時間</li>
     * </ul>
     */
    public static final class Builder {

        /**
         * Has no default: it stays 0 until a setter runs, and build refuses 0.
         */
        private long locationRequestIntervalInMillis;

        /**
         * 72 h × 60 min × 60 s × 1000 ms = 259200000. The int product fits below Integer.MAX_VALUE
         * (2147483647) before it is widened to long.
         */
        private long cacheExpirationDurationInMillis = 72 * 60 * 60 * 1000;
        private int maxCacheCount = CACHE_COUNT_UNLIMITED;

        /**
         * MONITORING範囲に入っているかを判定する際の測位間隔(ms)を設定します.
         *
         * @param intervalInMillis 測位間隔(ms). 0より大きい値を指定してください。
         * @return 自分のインスタンス
         */
        public Builder setLocationRequestInterval(long intervalInMillis) {
            if (intervalInMillis <= 0) {
                throw new IllegalArgumentException("interval must be greater than 0.");
            }
            this.locationRequestIntervalInMillis = intervalInMillis;
            return this;
        }

        /**
         * MONITORING範囲に入っているかを判定する際の測位間隔(ms)を設定します.
         *
         * @param interval 測位間隔
         * @param unit     測位間隔の時間単位
         * @return 自分のインスタンス
         */
        public Builder setLocationRequestInterval(long interval, TimeUnit unit) {
            // A null unit is reported as IllegalArgumentException before any conversion is
            // attempted.
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }

            // Converts the value and then reuses the millisecond check. 1 minute gives 60000,
            // while 999 microseconds truncates to 0 and is rejected.
            return setLocationRequestInterval(unit.toMillis(interval));
        }

        /**
         * 指定した時間(ミリ秒)より前に取得した位置情報は取り除かれるようになります.
         *
         * <p>
         *     キャッシュの有効期限を何ミリ秒に設定するかを指定します。
         * </p>
         *
         * @param durationInMillis キャッシュの有効期限(ミリ秒)
         * @return 自分のインスタンス
         * @throws IllegalArgumentException 引数に0以下の値を指定した場合
         */
        public Builder setCacheExpirationDuration(long durationInMillis) {
            // Zero is rejected as well as negatives, so passing 0 cannot turn expiration off.
            if (durationInMillis <= 0) {
                throw new IllegalArgumentException(
                        "cache expiration duration must not be lower than 0.");
            }
            this.cacheExpirationDurationInMillis = durationInMillis;
            return this;
        }

        /**
         * 指定した時間より前に取得した位置情報は取り除かれるようになります.
         *
         * <p>
         *     キャッシュの有効期限を指定した時間単位で設定します。
         * </p>
         *
         * @param duration キャッシュの有効期限
         * @param unit 時間単位
         * @return 自分のインスタンス
         * @throws IllegalArgumentException unitがnullの場合、または0以下の値を指定した場合
         */
        public Builder setCacheExpirationDuration(long duration, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }

            // For example, 3 days converts to 259200000, the same value as the default.
            return setCacheExpirationDuration(unit.toMillis(duration));
        }

        /**
         * キャッシュの最大件数を設定します.
         *
         * @param max キャッシュの最大件数
         * @return 自分のインスタンス
         * @throws IllegalArgumentException 引数に負の値を指定した場合
         * @see #CACHE_COUNT_UNLIMITED
         */
        public Builder setMaxCacheCount(int max) {
            // 0 is allowed and means unlimited; only negatives are rejected.
            if (max < 0) {
                throw new IllegalArgumentException(
                        "max cache count must be greater than or equals to 0.");
            }
            maxCacheCount = max;
            return this;
        }

        /**
         * {@link GpsMeshGeofencingSettings} を生成します.
         *
         * @return 設定内容を持つ{@link GpsMeshGeofencingSettings}
         */
        public GpsMeshGeofencingSettings build() {
            // Only the interval is required; the two cache values fall back to the field defaults.
            if (locationRequestIntervalInMillis <= 0) {
                throw new IllegalArgumentException("Location request interval must be set.");
            }

            return new GpsMeshGeofencingSettings(this);
        }
    }
}
