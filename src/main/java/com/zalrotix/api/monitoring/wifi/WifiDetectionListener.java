package com.zalrotix.api.monitoring.wifi;

import android.support.annotation.MainThread;

import com.zalrotix.api.monitoring.DetectionListener;

/**
 * The listener for {@link WifiDetector}
 */

public interface WifiDetectionListener extends DetectionListener {

  /**
   * Called when an error occurred during {@code startMonitoring()}.
   *
   * <p>This method is called on a UI thread.
   *
   * @param error The error;
   */
  @MainThread
  void onError(final WifiDetector.Error error);
}
