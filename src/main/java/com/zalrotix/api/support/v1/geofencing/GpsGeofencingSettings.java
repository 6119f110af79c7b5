/*
 * Holds one positive location-request interval in milliseconds for GpsGeofencing, built through
 * Builder. Both setters and build reject values of zero or less. The builder has no usable
 * default, so build fails until an interval is set. GpsGeofencing reads the value through the
 * package-private getter whenever it starts location updates.
 */
package com.zalrotix.api.support.v1.geofencing;

import java.util.concurrent.TimeUnit;

/**
 * {@link GpsGeofencing}用の設定項目を保持するクラス
 * @see GpsGeofencing#startGeofencing(GpsGeofencingSettings, GeofencingListener)
 */
@Deprecated
public final class GpsGeofencingSettings {

    /**
     * 位置情報要求間隔の設定値（1分）
     */
    public static final long LOCATION_REQUEST_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * 位置情報要求間隔の設定値（5分）
     */
    public static final long LOCATION_REQUEST_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 300 * 1000;

    /**
     * 位置情報要求間隔の設定値（15分）
     */
    public static final long LOCATION_REQUEST_INTERVAL_LOW_ACCURACY_IN_MILLIS = 900 * 1000;

    //region Builder

    /**
     * {@link GpsGeofencingSettings}を作成するBuilderクラスです。
     *
     * @see GpsGeofencingSettings
     */
    @Deprecated
    public static final class Builder {
        /**
         * 0 marks the interval as unset; build rejects it, so a caller must set an interval
         * explicitly, unlike the 1500 ms default of the beacon builder.
         */
        private long locationRequestInterval = 0;

        /**
         * コンストラクタ
         */
        public Builder() {
        }

        /**
         * 位置情報取得間隔をミリ秒で指定します。
         * @param intervalInMillis 位置情報取得間隔（ミリ秒）
         * @return this
         * @exception IllegalArgumentException intervalInMillisに不正な値（0以下）を指定した場合
         */
        public Builder setLocationRequestInterval(long intervalInMillis) {
            // Zero and negatives are refused; any positive value is accepted, with no lower bound
            // such as the beacon builder's 1500 ms.
            if(intervalInMillis <=0) {
                throw new IllegalArgumentException("intervalInMillis must be positive number.");
            }

            locationRequestInterval = intervalInMillis;

            return this;
        }

        /**
         * 位置情報取得間隔を単位とともに指定します。
         *
         * @param interval 位置情報取得間隔（0より大きい値）
         * @param unit 間隔の単位
         * @return this
         * @exception IllegalArgumentException
         * <ul>
         *     <li>unitに<code>null</code>を指定した場合</li>
         *     <li>intervalに不正な値（0以下）を指定した場合</li>
         * </ul>
         */
        public Builder setLocationRequestInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }

            // toMillis truncates: (5, MINUTES) gives 300000, the MIDDLE constant, while (500,
            // MICROSECONDS) gives 0 and is rejected by the one-argument setter.
            return setLocationRequestInterval(unit.toMillis(interval));
        }

        /**
         * 設定された位置情報取得間隔の設定値を保持する{@link GpsGeofencingSettings}のインスタンスを取得します。
         *
         * @return 設定された位置情報取得間隔を保持する{@link GpsGeofencingSettings}のインスタンス
         * @exception IllegalArgumentException 位置情報取得間隔が設定されていない場合
         */
        public GpsGeofencingSettings build() {
            // Catches a builder whose setter was never called, since the field still holds its 0
            // default.
            if(locationRequestInterval <= 0) {
                throw new IllegalArgumentException("locationRequestInterval must be positive number.");
            }

            return new GpsGeofencingSettings(this);
        }
    }

    //endregion

    private final long locationRequestInterval;

    private GpsGeofencingSettings(Builder builder) {
        // The value is copied once, so later changes to the builder do not affect this instance.
        this.locationRequestInterval = builder.locationRequestInterval;
    }

    //region package private methods

    /**
     * 位置情報取得間隔を返します。
     *
     * @return 位置情報取得間隔（ミリ秒）
     */
    long getLocationRequestInterval() {
        // Read by GpsGeofencing each time location monitoring starts, including after the sensor
        // is re-enabled.
        return locationRequestInterval;
    }

    //endregion

}
