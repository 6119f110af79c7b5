/*
 * Holds, once built, a scan interval in milliseconds and a bit mask of beacon kinds to parse. The
 * builder checks each value as it is set, and build() checks the mask once more, because the mask
 * starts at zero and setTargetTypes may never have been called.
 */
package com.zalrotix.api.monitoring.ble;

/**
 * {@link BeaconDetector} の設定を扱うクラスです。
 */
public final class BeaconDetectionSettings {
    /**
     * IBeacon ポイントを扱うことを表します。
     */
    public static final int TARGET_IBEACON = 0x01;

    /**
     * Ubiquitousポイントを扱うことを表します。
     */
    public static final int TARGET_UBIQUITOUS = 0x02;

    /**
     * TrackRタグポイントを扱うことを表します。
     */
    public static final int TARGET_TRACKR = 0x04;

    /**
     * Union of the three kind bits, 0x01 | 0x02 | 0x04 = 0x07, used to test that a mask enables at
     * least one known kind.
     */
    private static final int TARGET_ALL = TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR;

    /**
     * Both the default scan interval and the smallest interval setScanInterval accepts.
     */
    private static final long DEFAULT_SCAN_INTERVAL_MILLIS = 1500;

    private long scanIntervalMillis;
    private int targetTypes;

    /**
     * Only reachable through Builder.build(), so the copied values have already passed its checks.
     */
    private BeaconDetectionSettings(Builder builder) {
        this.scanIntervalMillis = builder.scanIntervalMillis;
        this.targetTypes = builder.targetTypes;
    }

    long getScanInterval() {
        return scanIntervalMillis;
    }

    int getTargetTypes() {
        return targetTypes;
    }

    /**
     * インスタンス生成用のビルダークラスです。
     */
    public static final class Builder {
        private long scanIntervalMillis;
        private int targetTypes;

        /**
         * Starts with the 1500 ms default interval; targetTypes stays 0, so build() fails until
         * setTargetTypes enables a kind.
         */
        public Builder() {
            scanIntervalMillis = DEFAULT_SCAN_INTERVAL_MILLIS;
        }

        /**
         * ビーコンのスキャン間隔を設定します。
         *
         * @param intervalInMillis スキャン間隔(ミリ秒単位)。
         *                         下限は1500ミリ秒です。デフォルト値も1500ミリ秒です。
         *                         これよりも、値が短い場合は、 {@link IllegalArgumentException} が発生します。
         * @return {@link Builder} インスタンス
         */
        public Builder setScanInterval(long intervalInMillis) {
            // 1500 itself is accepted; 1499 throws and leaves the previously set interval in
            // place.
            if (intervalInMillis < DEFAULT_SCAN_INTERVAL_MILLIS) {
                throw new IllegalArgumentException("interval must be greater than or equal to " + DEFAULT_SCAN_INTERVAL_MILLIS + " ms");
            }
            this.scanIntervalMillis = intervalInMillis;
            return this;
        }

        /**
         * ターゲットとするポイントの種類を設定します。
         *
         * @param targetTypes ビーコンの種類。
         *                    {@link #TARGET_IBEACON}、{@link #TARGET_UBIQUITOUS}、{@link #TARGET_TRACKR} を指定する。
         *                    複数指定するときは、論理和を使う。
         * @return {@link Builder} インスタンス
         * @throws IllegalArgumentException targetTypes が {@link #TARGET_IBEACON} もしくは
         *                                  {@link #TARGET_UBIQUITOUS} もしくは {@link #TARGET_TRACKR} の
         *                                  いずれかを含んでいない場合。<hr>
         * {@code
         * // TARGET_UBIQUITOUS <=> TARGET_TRACKR を対象とする場合の例、
         * builder.setTargetTypes(BeaconDetectionSettings.TARGET_UBIQUITOUS | BeaconDetectionSettings.TARGET_TRACKR)
         * }
         */
        public Builder setTargetTypes(int targetTypes) {
            // Only one known bit is required: 0x09 passes because 0x09 & 0x07 = 0x01, and the
            // unknown 0x08 bit is stored as is.
            if ((targetTypes & TARGET_ALL) == 0) {
                throw new IllegalArgumentException("All types are disabled. Enable at least one.");
            }
            this.targetTypes = targetTypes;
            return this;
        }

        /**
         * 設定を適用した {@link BeaconDetectionSettings} のインスタンスを生成します。
         */
        public BeaconDetectionSettings build() {
            // Catches the case where setTargetTypes was never called, since the default mask 0 has
            // no known bit.
            if ((targetTypes & TARGET_ALL) == 0) {
                throw new IllegalArgumentException("All types are disabled. Enable at least one.");
            }
            return new BeaconDetectionSettings(this);
        }
    }
}
