package com.zalrotix.api.monitoring.wifi;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for {@link WifiDetector}#startMonitoring()
 */

public final class WifiDetectionSettings {

  /**
   * Lower bound and default for the scan interval, in milliseconds.
   */
  private static final long MIN_SCAN_INTERVAL = 2000L;

  private final long scanInterval;

  private final List<String> ssidFilter;

  private WifiDetectionSettings(final WifiDetectionSettings.Builder builder) {
    this.scanInterval = builder.scanInterval;
    // The builder's list is already a private copy made in setFilter.
    this.ssidFilter = builder.ssidFilter;
  }

  long getScanInterval() {
    return scanInterval;
  }

  List<String> getSsidFilter() {
    // Each call returns a fresh copy, so callers cannot change these settings.
    return new ArrayList<>(ssidFilter);
  }

  public static final class Builder {

    private long scanInterval;

    private List<String> ssidFilter;

    public Builder() {
      this.scanInterval = MIN_SCAN_INTERVAL;
    }

    /**
     * Sets the WiFi scan interval. For more information, see
     * {@link android.net.wifi.WifiManager#startScan()}.
     *
     * <p>The default value is 2000.
     *
     * @param intervalInMillis The WiFi scan interval in millisecond.
     *
     * @throws java.lang.IllegalArgumentException if intervalInMillis is less than 2000
     *
     * @return This object for method chaining.
     */
    public WifiDetectionSettings.Builder setScanInterval(final long intervalInMillis) {
      // Anything below 2000 is rejected. The default already equals this minimum.
      if (intervalInMillis < MIN_SCAN_INTERVAL) {
        throw new IllegalArgumentException("interval must be greater than or equal to "
            + MIN_SCAN_INTERVAL
            + " ms.");
      }
      this.scanInterval = intervalInMillis;
      return this;
    }

    /**
     * Sets SSIDs to be detected
     *
     * @param ssidFilter The SSIDs to be detected
     *
     * @throws java.lang.IllegalArgumentException if ssidFilter is null or empty
     *
     * @return This object for method chaining.
     */
    public WifiDetectionSettings.Builder setFilter(final List<String> ssidFilter) {
      if (ssidFilter == null || ssidFilter.size() == 0) {
        throw new IllegalArgumentException("ssidFilter must not be null or empty.");
      }
      // Copied so later changes to the caller's list do not reach the settings.
      this.ssidFilter = new ArrayList<>(ssidFilter);
      return this;
    }

    /**
     * Builds a {@link WifiDetectionSettings} object with the specified parameters.
     *
     * @throws java.lang.IllegalArgumentException if ssidFilter is not set
     *
     * @return The built {@link WifiDetectionSettings} object.
     */
    public WifiDetectionSettings build() {
      // There is no default filter, so build fails until setFilter has been called.
      if (this.ssidFilter == null) {
        throw new IllegalArgumentException("SSID Filter should be set.");
      }
      return new WifiDetectionSettings(this);
    }
  }
}
