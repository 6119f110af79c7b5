package com.zalrotix.api.monitoring.wifi;

import java.util.Locale;

/**
 * Represents a single WiFi AP scan result.
 */
public final class Wifi {

  static {
    // The native library must be loaded before the constructor calls generateKey.
    System.loadLibrary("geofencingsdk");
  }

  private final String ssid;

  private final String bssid;

  private final int rssi;

  private final String key;

  Wifi(final String ssid, final String bssid, final int rssi) {
    this.ssid = ssid;
    // Upper-casing with a fixed locale gives generateKey the same BSSID whatever letter case the
    // scan reported.
    this.bssid = bssid.toUpperCase(Locale.ENGLISH);
    this.rssi = rssi;
    key = generateKey(this.ssid, this.bssid);
  }

  /**
   * Returns the SSID of the AP
   *
   * @return The SSID
   */
  public String getSsid() {
    return ssid;
  }

  /**
   * Returns the BSSID, also known as the MAC address, of the WiFi AP
   *
   * @return The BSSID
   */
  public String getBssid() {
    return this.bssid;
  }

  /**
   * Returns the RSSI value of the scan result
   *
   * @return The RSSI value
   */
  public int getRssi() {
    return this.rssi;
  }

  /**
   * Returns the key of this scan result
   *
   * @return The key
   */
  public String getKey() {
    return this.key;
  }

  private static native String generateKey(final String arg1, final String arg2);
}
