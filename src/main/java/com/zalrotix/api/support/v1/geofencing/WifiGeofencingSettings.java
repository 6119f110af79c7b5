package com.zalrotix.api.support.v1.geofencing;

import java.util.concurrent.TimeUnit;

/**
 * Represent setting details of Wi-Fi monitoring. This class is immutable.
 * @deprecated This class is deprecated.
 */
@Deprecated
public final class WifiGeofencingSettings {

    /**
     * Low accuracy.
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 5 * 60 * 1000;

    /**
     * Middle accuracy.
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60 * 1000;

    /**
     * High accuracy.
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 10 * 1000;

    /**
     * This is the floor for the interval. Because the field defaults to 0, it also marks an
     * interval that was never set.
     */
    private static final long MIN_SCAN_INTERVAL_IN_MILLIS = 2000;

    private final long scanIntervalInMillis;

    private WifiGeofencingSettings(final Builder builder) {
        this.scanIntervalInMillis = builder.scanIntervalInMillis;
    }

    /**
     * Package-private; WifiGeofencing reads it to build the detector settings.
     */
    long getScanIntervalInMillis() {
        return scanIntervalInMillis;
    }

    /**
     * Builder of {@code WifiGeofencingSettings}.
     */
    @Deprecated
    public static final class Builder {
        private long scanIntervalInMillis;

        /**
         * Specify the interval of Wi-Fi scanning.
         * The specified interval must be greater than or equal to 2,000 milliseconds.
         *
         * @param intervalInMillis the interval of Wi-Fi scanning in milliseconds
         * @return this builder
         * @throws IllegalArgumentException if {@code intervalInMillis} is less than 2,000.
         */
        public Builder setScanInterval(final long intervalInMillis) {
            // The presets pass: 10,000, 60,000 and 300,000 ms are all at least 2,000. A value of
            // 1,999 is rejected.
            if (intervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("interval must be greater than or equal to "
                        + MIN_SCAN_INTERVAL_IN_MILLIS + "ms.");
            }
            this.scanIntervalInMillis = intervalInMillis;
            return this;
        }

        /**
         * Specify the interval of Wi-Fi scanning.
         * The specified duration must be greater than or equal to 2 seconds.
         *
         * @param interval the interval length of Wi-Fi scanning
         * @param unit the time unit of the specified {@code interval}
         * @return this builder
         * @throws IllegalArgumentException if {@code unit} is null or the interval is less than 2,000 milliseconds.
         */
        public Builder setScanInterval(final long interval, final TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // Example: 3 SECONDS is 3,000 ms and passes, while 1 SECONDS is 1,000 ms and is
            // rejected. toMillis saturates on overflow, so a huge value passes as Long.MAX_VALUE.
            return setScanInterval(unit.toMillis(interval));
        }

        /**
         * Build {@code WifiGeofencingSettings}.
         *
         * @return an instance of {@code WifiGeofencingSettings} with the specified Wi-Fi monitoring settings
         * @throws IllegalArgumentException if interval of Wi-Fi scanning is not specified
         */
        public WifiGeofencingSettings build() {
            // The setter rejects anything under the floor, so this fails only when no interval was
            // ever set.
            if (scanIntervalInMillis < MIN_SCAN_INTERVAL_IN_MILLIS) {
                throw new IllegalArgumentException("scan interval must be set.");
            }
            return new WifiGeofencingSettings(this);
        }
    }
}
