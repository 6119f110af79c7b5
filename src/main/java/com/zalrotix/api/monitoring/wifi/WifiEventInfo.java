package com.zalrotix.api.monitoring.wifi;

import com.zalrotix.api.WifiPoint;
import com.zalrotix.api.monitoring.EventInfo;

import java.util.Date;

/**
 * {@link WifiEventInfo} represents an event notified by {@link WifiDetector}
 */
public final class WifiEventInfo implements EventInfo {
  private final WifiPoint point;

  private final Date timestamp;

  /**
   * This constant indicates that RSSI is not valid.
   */
  public static final int NO_RSSI = Integer.MIN_VALUE;

  private final int rssi;

  // Package-local constructor
  WifiEventInfo(final WifiPoint point, final Date timestamp, final int rssi) {
    this.point = point;
    // Stored as given. getTimestamp returns this same Date instance.
    this.timestamp = timestamp;
    this.rssi = rssi;
  }

  public WifiPoint getPoint() {
    return point;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public int getRssi() {
    return rssi;
  }
}
