package com.zalrotix.api.util.geofencing.genre;

import java.util.concurrent.TimeUnit;

/**
 * Configuration settings for Type-I geofencing.
 *
 * <p>How to use {@link Builder}
 * <pre>{@code
 * BeaconGenreBulkFetchGeofencingSettings settings = new BeaconGenreBulkFetchGeofencingSettings.Builder()
 *                                         .setScanInterval(interval)
 *                                         .setTargetTypes(targetTypes)
 *                                         .build();
 * }</pre>
 *
 * @see com.zalrotix.api.monitoring.ble.BeaconDetectionSettings.Builder
 */
public final class BeaconGenreBulkFetchGeofencingSettings {

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    public static final long SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS = 5 * 60 * 1000;
    /**
     * 60 * 1000 = 60000 ms, which is one minute.
     */
    public static final long SCAN_INTERVAL_MIDDLE_ACCURACY_IN_MILLIS = 60 * 1000;
    /**
     * This is also the smallest interval setScanInterval accepts.
     */
    public static final long SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS = 1500;

    /**
     * These aliases have the same values as the manager's flags, so a value built from either
     * class means the same thing.
     */
    public static final int TARGET_IBEACON = BeaconGenreBulkFetchGeofencing.TARGET_IBEACON;
    public static final int TARGET_UBIQUITOUS = BeaconGenreBulkFetchGeofencing.TARGET_UBIQUITOUS;
    public static final int TARGET_TRACKR = BeaconGenreBulkFetchGeofencing.TARGET_TRACKR;

    private final long SCAN_INTERVAL_MILLIS;
    private final int targetTypes;

    private BeaconGenreBulkFetchGeofencingSettings(Builder builder) {
        SCAN_INTERVAL_MILLIS = builder.scanIntervalMillis;
        targetTypes = builder.targetTypes;
    }

    /**
     * Package-private so that only BeaconGenreBulkFetchGeofencing reads it.
     */
    long getScanIntervalMillis() {
        return SCAN_INTERVAL_MILLIS;
    }

    int getTargetTypes() {
        return this.targetTypes;
    }

    /**
     * Builder class for {@link BeaconGenreBulkFetchGeofencingSettings}.
     * <p>Specify member variable of {@link BeaconGenreBulkFetchGeofencingSettings}.
     * <p>All items required to be enough.
     * @see BeaconGenreBulkFetchGeofencingSettings#BeaconGenreBulkFetchGeofencingSettings(Builder)
     */
    public static final class Builder {

        private long scanIntervalMillis;
        private int targetTypes;

        public Builder() {
            // The interval defaults to 1500 ms. targetTypes starts at 0, so build() throws unless
            // setTargetTypes is called.
            scanIntervalMillis = SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS;
            targetTypes = 0;
        }

        /**
         * Sets the interval of the BLE scanning for Ubiquatous, iBeacon and Trackr.
         * <p>The scan interval must be specified in {@link #SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS},
         * {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}, or a custom value.
         * @param intervalInMillis the scan interval in milliseconds
         * @return self
         * @throws IllegalArgumentException if the intervalInMillis is less than {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}
         */
        public Builder setScanInterval(long intervalInMillis) {
            // Only a lower bound is checked. Any larger value is accepted.
            if (intervalInMillis < SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS) {
                throw new IllegalArgumentException("intervalInMillis must be 1500 or more");
            }
            this.scanIntervalMillis = intervalInMillis;
            return this;
        }

        /**
         * Sets the interval of the BLE scanning for Ubiquatous, iBeacon and Trackr.
         * <p>The scan interval must be specified in {@link #SCAN_INTERVAL_LOW_ACCURACY_IN_MILLIS},
         * {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}, or a custom value.
         * @param interval the scan interval
         * @param unit the unit of the interval
         * @return self
         * @throws IllegalArgumentException if the intervalInMillis is less than {@link #SCAN_INTERVAL_HIGH_ACCURACY_IN_MILLIS}
         * @throws IllegalArgumentException if the unit is null
         */
        public Builder setScanInterval(long interval, TimeUnit unit) {
            if (unit == null) {
                throw new IllegalArgumentException("unit must not be null.");
            }
            // For example, 2 SECONDS becomes 2000 and is accepted, while 1 SECONDS becomes 1000
            // and is rejected. A value too large for milliseconds saturates at Long.MAX_VALUE.
            return setScanInterval(unit.toMillis(interval));
        }

        /**
         * Sets the target of the devices to detect
         * <p>The devices must be specified {@link #TARGET_IBEACON}, {@link #TARGET_TRACKR},
         * {@link #TARGET_UBIQUITOUS}, or a combination of them.
         * @param targetTypes the services to detect
         * @return self
         * @throws IllegalArgumentException if the targetTypes is invalid value
         */
        public Builder setTargetTypes(int targetTypes) {
            // At least one known bit must be set. Extra bits are stored as given and are dropped
            // later by the manager.
            if ((targetTypes & (TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR)) == 0) {
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }
            this.targetTypes = targetTypes;
            return this;
        }

        /**
         * Builds a {@link BeaconGenreBulkFetchGeofencingSettings} with the specified parameters.
         * @return {@link #BeaconGenreBulkFetchGeofencingSettings(Builder)}
         * @throws IllegalArgumentException if the targetTypes is invalid value
         */
        public BeaconGenreBulkFetchGeofencingSettings build() {
            // Checked again here because the default of 0 stays in place when setTargetTypes was
            // never called.
            if ((targetTypes & (BeaconGenreBulkFetchGeofencing.TARGET_IBEACON
                    | BeaconGenreBulkFetchGeofencing.TARGET_UBIQUITOUS
                    | BeaconGenreBulkFetchGeofencing.TARGET_TRACKR)) == 0) {
                throw new IllegalArgumentException("targetTypes is invalid value.");
            }
            return new BeaconGenreBulkFetchGeofencingSettings(this);
        }

    }
}
