package com.zalrotix.api.support.v1.geofencing;

import java.util.concurrent.TimeUnit;

/**
 * {@link BeaconGeofencing}用の設定項目を保持するクラス
 * @see BeaconGeofencing#startGeofencing(BeaconGeofencingSettings, BeaconGeofencingListener)
 */
@Deprecated
public final class BeaconGeofencingSettings {

    /**
     * 検知対象の属性：iBeacon
     */
    public static final int TARGET_IBEACON = 1;

    /**
     * 検知対象の属性：Ubiquitous
     */
    public static final int TARGET_UBIQUITOUS = 1 << 1;

    /**
     * スキャン間隔の設定値（1500ミリ秒）
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 1500;

    /**
     * スキャン間隔の設定値（1分）
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * スキャン間隔の設定値（5分）
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 5 * 60 * 1000;

    //region Builder

    /**
     * {@link BeaconGeofencingSettings}を作成するBuilderクラスです。
     *
     * @see BeaconGeofencingSettings
     */
    @Deprecated
    public static final class Builder {
        /**
         * Starts at the 1500 ms minimum, so omitting setScanInterval gives the high-accuracy
         * interval.
         */
        private long scanInterval = SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS;
        /**
         * Zero makes build fail until setTargetTypes is called with at least one known type.
         */
        private int targetTypes = 0;

        /**
         * コンストラクタ
         */
        public Builder() {
        }

        /**
         * スキャン処理を行う間隔をミリ秒で指定します。
         *
         * 初期値は次の定数となります。<br>
         * {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}
         *
         * @param intervalInMillis スキャン処理を行う間隔（ミリ秒, 1500以上）
         * @return this
         * @exception IllegalArgumentException intervalInMillisに不正な値（1500未満）を指定した場合
         */
        public Builder setScanInterval(long intervalInMillis) {
            // The high-accuracy constant doubles as the lower bound, so zero and negative values
            // fail here too.
            if (intervalInMillis < SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS) {
                throw new IllegalArgumentException("intervalInMillis must be 1500 or more");
            }
            scanInterval = intervalInMillis;

            return this;
        }

        /**
         * スキャン処理を行う間隔を単位とともに指定します。
         *
         * 間隔がミリ秒で1500以上が設定されます。
         *
         * @param interval スキャン処理を行う間隔（1500ms以上）
         * @param unit 間隔の単位
         * @return this
         * @exception IllegalArgumentException
         * <ul>
         *     <li>unitに<code>null</code>を指定した場合</li>
         *     <li>intervalに不正な値（1500ms未満）を指定した場合</li>
         * </ul>
         */
        public Builder setScanInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }

            // TimeUnit.toMillis truncates, and saturates at Long.MAX_VALUE on overflow. Example: 2
            // SECONDS gives 2000 and passes; 1 SECONDS gives 1000 and is rejected.
            return setScanInterval(unit.toMillis(interval));
        }

        /**
         * 検知対象のBeaconの属性を指定します。
         * @param targetTypes 一つ以上のBeacon属性（{@link #TARGET_IBEACON}や{@link #TARGET_UBIQUITOUS}）の組み合わせ
         * @return this
         * @exception IllegalArgumentException targetTypesの値が無効な場合
         */
        public Builder setTargetTypes(final int targetTypes){
            // Only one known bit is required; extra bits are kept as given. For example, 5 passes
            // because bit 1 is set.
            if((targetTypes & (TARGET_IBEACON + TARGET_UBIQUITOUS)) == 0) {
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }

            this.targetTypes = targetTypes;
            return this;
        }

        /**
         * 設定されたスキャンの設定値を保持する{@link BeaconGeofencingSettings}のインスタンスを取得します。
         *
         * @return 設定されたスキャンの設定値を保持する{@link BeaconGeofencingSettings}のインスタンス
         * @exception IllegalArgumentException targetTypesの値が無効な場合
         */
        public BeaconGeofencingSettings build() {

            // Checked again here because targetTypes starts at 0 and setTargetTypes may never have
            // been called.
            if((targetTypes & (TARGET_IBEACON + TARGET_UBIQUITOUS)) == 0) {
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }

            return new BeaconGeofencingSettings(this);
        }
    }

    //endregion

    private final long scanInterval;
    private final int targetTypes;

    private BeaconGeofencingSettings(Builder builder) {
        this.scanInterval = builder.scanInterval;
        this.targetTypes = builder.targetTypes;
    }

    //region package private methods

    /**
     * スキャン処理を行う間隔を返します。
     *
     * @return スキャン処理を行う間隔（ミリ秒）
     */
    long getScanInterval() {
        return scanInterval;
    }

    /**
     * 検知対象のBeacon属性を返します
     *
     * @return {@link #TARGET_UBIQUITOUS}や{@link #TARGET_IBEACON}の組み合わせ
     */
    int getTargetTypes() {
        return this.targetTypes;
    }

    //endregion

}
