/*
 * Immutable settings for Wi-Fi geofencing, created through a Builder: a scan interval of at least
 * 2000 ms, one or more non-empty SSID filters, a cache expiration and a maximum cache count. build
 * checks the two required values before calling the private constructor. The constructor copies
 * the filter list, and the getter returns another copy, so neither the Builder nor callers can
 * change a built instance's list.
 */
package com.zalrotix.api.util.geofencing.nearby;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NearbyWifiGeofencingSettings {

    /**
     * 10秒毎にWifiスキャンを行う動作間隔を表す指定値。
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS   = 10 * 1000; // 10seconds

    /**
     * 1分毎にWifiスキャンを行う動作間隔を表す指定値。
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60 * 1000; // 60seconds

    /**
     * 5分毎にWifiスキャンを行う動作間隔を表す指定値。
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS    = 5 * 60 * 1000; // 5mins

    /**
     * 最小のWifiスキャン要求間隔
     */
    private static final long MIN_SCAN_INTERVAL_IN_MILLIS = 2 * 1000;

    /**
     * キャッシュ件数を無制限とする指定値
     */
    public static final int CACHE_COUNT_UNLIMITED = 0;
    /**
     * Default cap on cached Wi-Fi entries when setMaxCacheCount is not called;
     * CACHE_COUNT_UNLIMITED is 0 and is accepted in its place.
     */
    private static final int DEFAULT_MAX_CACHE_COUNT = 5;

    /**
     * キャッシュ有効期限のデフォルト値
     */
    private static final long DEFAULT_CACHE_EXPIRATION_IN_MILLIS = 3 * 24 * 60 * 60 * 1000; // 3days

    /**
     * Never below 2000 ms in a built instance, because build rejects anything smaller.
     */
    private final long scanIntervalInMillis;
    private final List<String> ssidFilters;
    /**
     * Always greater than 0. It defaults to 259,200,000 ms (3 × 24 × 60 × 60 × 1000, which fits in
     * an int), and setCacheExpirationDuration rejects 0 or less.
     */
    private final long cacheExpirationInMillis;
    private final int maxCacheCount;

    private NearbyWifiGeofencingSettings(Builder builder) {
        this.scanIntervalInMillis = builder.scanIntervalInMillis;
        this.cacheExpirationInMillis = builder.cacheExpirationInMillis;
        // Copied so that SSIDs added to the Builder after build do not change this instance.
        this.ssidFilters = new ArrayList<>(builder.ssidFilters);
        this.maxCacheCount = builder.maxCacheCount;
    }

    /**
     * @return スキャン動作間隔(時間単位:ミリ秒)。
     */
    long getScanIntervalInMillis() {
        return scanIntervalInMillis;
    }

    long getCacheExpirationInMillis() {
        return cacheExpirationInMillis;
    }

    List<String> getSsidFilters() {
        // Returns a fresh copy on each call, so changes by the caller never reach the stored list.
        return new ArrayList<>(ssidFilters);
    }

    int getMaxCacheCount() {
        return maxCacheCount;
    }

    public static final class Builder {

        /**
         * Starts at 0, which is below the 2000 ms minimum, so build fails until setScanInterval is
         * called.
         */
        private long scanIntervalInMillis;
        private long cacheExpirationInMillis = DEFAULT_CACHE_EXPIRATION_IN_MILLIS;
        private List<String> ssidFilters = new ArrayList<>();
        private int maxCacheCount = DEFAULT_MAX_CACHE_COUNT;

        /**
         * Wifiフェンシングのインターバルスキャン時間を指定します。スキャン間隔は、SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS
         * (10秒), SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS(60秒), SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS(5分),
         * または任意の数値(2000ms以上)が指定可能です。
         *
         * @param millis スキャンを行うインターバル間隔(ミリ秒)
         * @return このBuilderオブジェクト
         * @throws IllegalArgumentException 2000ms未満のスキャンインターバルが指定された場合
         */
        public Builder setScanInterval(long millis) {
            // The bound is inclusive: 2000 is accepted, 1999 throws.
            if (millis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException(
                        "interval must be greater than or equal to " + MIN_SCAN_INTERVAL_IN_MILLIS + "ms.");
            }
            this.scanIntervalInMillis = millis;
            return this;
        }

        /**
         * Wifiフェンシングのインターバルスキャン時間を単位を指定して設定します。
         *
         * @param interval スキャンを行うインターバル間隔
         * @param unit スキャンを行うインターバル間隔の単位
         * @return このBuilderオブジェクト
         * @throws IllegalArgumentException 単位にnullが与えられた場合、または2000ms未満の間隔が指定された場合
         */
        public Builder setScanInterval(long interval, TimeUnit unit) {
            if (unit == null) throw new IllegalArgumentException("unit must not be null.");
            // Converts first, then applies the same 2000 ms check. For example, 2 SECONDS gives
            // 2000 and passes, while 1 SECONDS gives 1000 and throws. TimeUnit.toMillis saturates
            // instead of overflowing and truncates sub-millisecond values toward zero.
            return setScanInterval(unit.toMillis(interval));
        }

        public NearbyWifiGeofencingSettings build() {
            // The interval is checked again here because its field defaults to 0 rather than to a
            // valid value.
            if (this.scanIntervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("scan interval must be set.");
            }
            // An SSID filter has no default, so at least one addSsidFilter or addSsidFilters call
            // is required.
            if (this.ssidFilters.isEmpty()) {
                throw new IllegalArgumentException("ssid filter is needed at least one.");
            }
            return new NearbyWifiGeofencingSettings(this);
        }

        /**
         * Wifiフェンシングのキャッシュ保持期間を指定します。
         *
         * @param duration キャッシュの保持期間の長さ
         * @param unit キャッシュの保持期間の単位
         * @return このBuilderオブジェクト
         * @throws IllegalArgumentException 単位にnullが与えられた場合、または保持期間が0以下の場合
         */
        public Builder setCacheExpirationDuration(long duration, TimeUnit unit) {
            if (unit == null) throw new IllegalArgumentException("unit must not be null.");
            // Conversion can truncate to 0; for example, 500 MICROSECONDS becomes 0 ms, which the
            // millisecond overload then rejects.
            return setCacheExpirationDuration(unit.toMillis(duration));
        }

        /**
         * 詳細はsetCacheExpirationDuration(long duration, TimeUnit unit)にて説明します。
         * @see #setCacheExpirationDuration(long, TimeUnit) 
         */
        public Builder setCacheExpirationDuration(long durationInMillis) {
            // Zero is rejected along with negative values, so the accepted range starts at 1 ms.
            if (durationInMillis <= 0) {
                throw new IllegalArgumentException("duration must be greater than or equal to 0.");
            }
            this.cacheExpirationInMillis = durationInMillis;
            return this;
        }

        public Builder addSsidFilter(String ssid) {
            if (TextUtils.isEmpty(ssid)) {
                throw new IllegalArgumentException("ssid must not be null or empty.");
            }
            // Duplicates are not filtered; the same SSID can be added more than once.
            this.ssidFilters.add(ssid);
            return this;
        }

        public Builder addSsidFilters(List<String> ssids) {
            if (ssids == null) {
                throw new IllegalArgumentException("ssids must not be null.");
            }
            // Each entry is validated by addSsidFilter in order. A null or empty entry throws
            // after the earlier entries have already been added to this Builder.
            for (String ssid: ssids) {
                addSsidFilter(ssid);
            }
            return this;
        }

        /**
         * キャッシュとして保持可能なWifiの上限数を設定します。
         *
         * @param count キャッシュとして保持可能なWifiの最大数。CACHE_COUNT_UNLIMITEDの場合は無制限となります。
         * @return このBuilderオブジェクト
         * @throws IllegalArgumentException 上限数が0未満の場合
         */
        public Builder setMaxCacheCount(int count) {
            // 0 is accepted (the CACHE_COUNT_UNLIMITED value); only negative counts throw.
            if (count < 0) {
                throw new IllegalArgumentException("max cache count must be greater than or equal to 0.");
            }
            this.maxCacheCount = count;
            return this;
        }

    }
}
