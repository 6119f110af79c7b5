package com.zalrotix.api.monitoring.wifi;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.WifiPoint;
import com.zalrotix.internal.event.EventRecord;
import com.zalrotix.internal.event.EventStore;
import com.zalrotix.internal.transition.PointTransition;
import com.zalrotix.internal.util.PermissionChecker;
import com.zalrotix.internal.util.alarm.AlarmScheduler;
import com.zalrotix.internal.util.alarm.AlarmSchedulers;
import com.zalrotix.internal.util.power.WakeLockManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Detects entering and exiting from the registered WiFi point and notifies it to the application.
 *
 * <p>The scanning interval in {@link WifiDetectionSettings} is mapped to a scan count used for
 * detection as follows.
 * <ul>
 * <li>Any value less than or equal to 5000:
 *   0-5000 [ms]: 10
 * <li>Any value greater than 5000, but less than or equal to 20000:
 *   5001-20000 [ms]: 3
 * <li>Any value greater than 20000, but less than or equal to 60000:
 *   20001-60000 [ms]: 2
 * <li>Any value greater than to 60000:
 *   60001 [ms]: 1
 * </ul>
 *
 * <p>When monitoring is stopped, WiFi points that have been entered are notified as exiting.
 *
 */

public final class WifiDetector {

  private static final String ACTION_WIFI_SCAN_INTERVAL = "com.zalrotix.api.WIFI_SCAN_INTERVAL";

  private static final String EXTRA_TOKEN = "token";

  /**
   * The same request code is used in every session, so FLAG_CANCEL_CURRENT replaces an earlier
   * session's scan intent.
   */
  private static final int NO_REQUEST_CODE = -2147483648;

  private enum DetectionState {
    IDLE, MONITORING
  }

  private final Context context;

  private final PointAdapter pointAdapter;

  /**
   * Guards state and monitoringSession.
   */
  private final Object stateLock;

  private DetectionState state;

  private WifiDetector.MonitoringSession monitoringSession;

  /**
   * A status when {@code startMonitoring()} fails.
   *
   * <ul>
   * <li>WIFI_NOT_SUPPORTED: WiFi is not supported on this device. Monitoring cannot be started.
   * <li>ALREADY_STARTED: Monitoring has already been started.
   * <li>PERMISSION_DENIED: Monitoring cannot be started because some necessary permissions are not
   * held.
   * When running on a device with an Android version of 6.0 or higher, this error status may
   * be returned when the application does not have the Location permission.
   * </ul>
   */
  public enum Error {
    WIFI_NOT_SUPPORTED,
    ALREADY_STARTED,
    PERMISSION_DENIED
  }

  public abstract static class PointAdapter {

    /**
     * Set by the WifiDetector constructor. Passing the adapter to a second detector rebinds it to
     * that detector.
     */
    private WifiDetector detector;

    /**
     * The method to extract the WiFi point associated with the specified WiFi points.
     * This method is executed on a worker thread.
     *
     * @param scanResults {@link Wifi} compiled from the scanning results.
     * @return WiFi points associated with the specified {@link Wifi}s.
     */
    @WorkerThread
    public abstract List<WifiPoint> getPoints(final List<Wifi> scanResults);

    /**
     * Tells the WiFi point no longer will be monitored even if it is still included in the result
     * of {@link #getPoints(List)}.
     *
     * @param point The WiFi point no longer will be monitored
     * @throws IllegalArgumentException If point is null
     */
    protected final void excludeMonitoredPoint(final WifiPoint point) {
      if (point == null) {
        throw new IllegalArgumentException("point must not be null.");
      }
      detector.onPointExcluded(point);
    }

    void attachDetector(final WifiDetector detector) {
      this.detector = detector;
    }
  }

  /**
   * Runs on the session's scan thread. The wake lock taken in the constructor is held until run
   * releases it in finally.
   */
  private static class ScanTask implements Runnable {

    private MonitoringSession session;

    private List<ScanResult> scanResults;

    public ScanTask(final MonitoringSession session, final List<ScanResult> scanResults) {
      this.session = session;
      this.scanResults = scanResults;
      this.session.wakeLock.acquire();
    }

    @Override
    public void run() {
      try {
        synchronized (session.sessionLock) {
          // The session may have stopped after this task was posted. The wake lock is still
          // released in finally.
          if (!session.scanning) {
            return;
          }
        }
        List<Wifi> scanned = new ArrayList<>();
        for (ScanResult scanResult : scanResults) {
          // Only APs whose SSID exactly matches a filter entry are considered.
          if (session.ssidFilter.contains(scanResult.SSID)) {
            scanned.add(new Wifi(scanResult.SSID, scanResult.BSSID, scanResult.level));
          }
        }
        List<WifiPoint> scanningPoints = session.detector.pointAdapter.getPoints(
            new ArrayList<>(scanned));
        if (scanningPoints == null) {
          scanningPoints = new ArrayList<>();
        } else {
          scanningPoints = new ArrayList<>(scanningPoints);
        }

        synchronized (session.pointStates) {
          // Update the state of each point found in this scan
          for (WifiPoint point : scanningPoints) {
            Wifi matchedScanResult = findMatchingWifi(point, scanned);
            if (matchedScanResult == null) {
              // The adapter must return only points whose key matches a given scan result.
              // Otherwise this throws on the scan thread.
              throw new IllegalArgumentException("This point is not included in scanned data. point id = "
                  + point.getId());
            }

            PointTransition pointState = session.pointStates.get(point);
            if (pointState == null) {
              // First detection starts tracking with threshold 1 and the scan count derived from
              // the interval.
              pointState = new PointTransition(session.enterThreshold, session.scanCount);
              session.pointStates.put(point, pointState);
            }
            pointState.onDetected();
            // The state is read between onDetected and advance. ENTER is notified at this point in
            // the cycle.
            if (pointState.getState() == PointTransition.State.ENTER) {
              session.notifyEvent(createEventInfo(point, matchedScanResult), true, false);
            }
            pointState.advance();
          }
          List<WifiPoint> removeList = new ArrayList<>();
          for (Map.Entry<WifiPoint, PointTransition> entry : session.pointStates.entrySet()) {
            WifiPoint point = entry.getKey();
            // Points tracked from earlier scans that the adapter did not return this time.
            if (!scanningPoints.contains(point)) {
              PointTransition pointState = entry.getValue();
              Wifi matchedScanResult = findMatchingWifi(point, scanned);
              if (matchedScanResult == null) {
                // The AP was not seen, which counts as a miss. Reaching EXIT notifies a normal
                // exit and stops tracking the point.
                pointState.onMissed();
                if (pointState.getState() == PointTransition.State.EXIT) {
                  session.notifyEvent(createEventInfo(point, null), false, false);
                  removeList.add(point);
                }
                pointState.advance();
              } else {
                // The AP was seen but the adapter dropped the point. An entered point gets a
                // forced exit, and tracking stops either way.
                if (pointState.getState() == PointTransition.State.ENTER
                    || pointState.getState() == PointTransition.State.ENTERING) {
                  session.notifyEvent(createEventInfo(point, null), false, true);
                }

                removeList.add(point);
              }
            }
          }
          // Removal is deferred until iteration ends to avoid ConcurrentModificationException.
          for (WifiPoint point : removeList) {
            session.pointStates.remove(point);
          }
        }
      } finally {
        session.wakeLock.release();
      }
    }

    /**
     * Matches by key. The first matching scan result wins.
     */
    private Wifi findMatchingWifi(final WifiPoint point, final List<Wifi> scanResults) {
      for (Wifi scanResult : scanResults) {
        if (scanResult.getKey().equals(point.getKey())) {
          return scanResult;
        }
      }
      return null;
    }
  }

  /**
   * One instance per startMonitoring call. It receives both scan-results broadcasts and its own
   * alarm broadcasts.
   */
  private static class MonitoringSession extends BroadcastReceiver {

    private final Map<WifiPoint, PointTransition> pointStates;

    /**
     * Guarded by sessionLock. ScanTask, queued notifications and onReceive all check it.
     */
    private boolean scanning;

    private final Object sessionLock;

    private HandlerThread scanThread;

    private Handler scanHandler;

    private Handler mainHandler;

    private Context context;

    private WakeLockManager wakeLock;

    private WifiManager wifiManager;

    private PendingIntent scanIntent;

    private AlarmScheduler alarmScheduler;

    /**
     * A random token per session lets onReceive ignore alarm broadcasts meant for earlier
     * sessions.
     */
    private String scanToken;

    /**
     * True only while a scan this session started is pending. Results broadcasts at other times
     * are ignored.
     */
    private boolean scanStarted;

    private int enterThreshold;

    private int scanCount;

    private List<String> ssidFilter;

    private WifiDetector detector;

    private WifiDetectionListener listener;

    private MonitoringSession(final WifiDetector detector,
                              final WifiDetectionSettings settings,
                              final WifiDetectionListener listener) {
      super();
      this.detector = detector;
      this.listener = listener;
      this.sessionLock = new Object();
      this.context = detector.context;
      this.ssidFilter = settings.getSsidFilter();
      this.wakeLock = new WakeLockManager(this.context, detector.toString());
      this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
      this.alarmScheduler = AlarmSchedulers.create(this.context, settings.getScanInterval());
      pointStates = new HashMap<>();
      enterThreshold = 1;
      // For example, the default 2000 ms gives 10.
      scanCount = intervalToScanCount(settings.getScanInterval());
      mainHandler = new Handler(Looper.getMainLooper());
    }

    private void startScanning() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      intentFilter.addAction(ACTION_WIFI_SCAN_INTERVAL);
      // The receiver and flag must be in place before the first scan, or its results broadcast
      // would be missed.
      context.registerReceiver(MonitoringSession.this, intentFilter);

      synchronized (sessionLock) {
        scanning = true;
      }

      Intent scanIntent = new Intent(ACTION_WIFI_SCAN_INTERVAL);
      scanIntent.setPackage(context.getPackageName());
      scanToken = UUID.randomUUID().toString();
      scanIntent.putExtra(EXTRA_TOKEN, scanToken);
      this.scanIntent = PendingIntent.getBroadcast(context, NO_REQUEST_CODE, scanIntent,
          PendingIntent.FLAG_CANCEL_CURRENT);

      scanThread = new HandlerThread(UUID.randomUUID().toString());
      scanThread.start();
      scanHandler = new Handler(scanThread.getLooper());
      // The first scan runs immediately. Later scans are scheduled by the alarm after results
      // arrive or a start fails.
      triggerScan();
    }

    private void stopScanning() {
      synchronized (sessionLock) {
        // Cleared first so pending ScanTasks and queued non-forced notifications are dropped. The
        // forced exits below are still delivered.
        scanning = false;
      }

      synchronized (pointStates) {
        for (Map.Entry<WifiPoint, PointTransition> pointStateEntry : pointStates.entrySet()) {
          if (pointStateEntry.getValue().getState() == PointTransition.State.ENTER
              || pointStateEntry.getValue().getState() == PointTransition.State.ENTERING) {
            notifyEvent(createEventInfo(pointStateEntry.getKey(), null),
                false,
                true);
          }
        }
        pointStates.clear();
      }

      // quit discards ScanTasks not yet run, along with the wake locks they took.
      scanThread.quit();

      context.unregisterReceiver(MonitoringSession.this);
      alarmScheduler.cancel(scanIntent);
      alarmScheduler.shutdown();
      // Releases wake locks still held, including those of ScanTasks discarded by quit.
      wakeLock.releaseAll();
    }

    private void triggerScan() {
      // Held from a successful startScan until onReceive handles the results. On failure it is
      // released here and the alarm retries.
      wakeLock.acquire();
      boolean started;
      try {
        started = wifiManager.startScan();
      } catch (SecurityException e) {
        // A denied scan is not fatal. It is retried at the next interval.
        scanStarted = false;
        alarmScheduler.schedule(scanIntent);
        wakeLock.release();
        return;
      } catch (Throwable e) {
        scanStarted = false;
        alarmScheduler.schedule(scanIntent);
        wakeLock.release();
        // Other errors propagate, but only after the retry has been scheduled.
        throw e;
      }
      scanStarted = started;
      // Retry at the next interval when the scan could not be started
      if (!scanStarted) {
        alarmScheduler.schedule(scanIntent);
        wakeLock.release();
      }
    }

    private void notifyEvent(final WifiEventInfo event, final boolean isEnter, final boolean isForced) {
      // The event is always written to EventStore. The listener call on the main thread is skipped
      // after stop unless forced.
      wakeLock.acquire();
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (sessionLock) {
            if (!scanning) {
              if (!isForced) {
                wakeLock.release();
                return;
              }
            }
          }
          if (isEnter) {
            listener.onEnter(event);
          } else {
            listener.onExit(event);

          }
          wakeLock.release();
        }
      });
      GeoPoint point = event.getPoint();
      EventRecord eventRecord = new EventRecord();
      eventRecord.setPointId(point.getId());
      eventRecord.setClientId(GeofencingSdk.getInstance().getClientId());
      eventRecord.setDeviceId(EventStore.getInstance(context).getDeviceId());
      eventRecord.setTimestamp(event.getTimestamp());
      if (isEnter) {
        // Only enter events carry an RSSI. Exits record normal or forced as the reason.
        eventRecord.setRssi(event.getRssi());
        eventRecord.setTransitionType(EventRecord.TransitionType.GEOFENCE_ENTER);
      } else {
        eventRecord.setTransitionType(EventRecord.TransitionType.GEOFENCE_EXIT);
        eventRecord.setExitReason(isForced ? EventRecord.ExitReason.MONITRING_EXIT_FORCE : EventRecord.ExitReason.MONITORING_EXIT_NORMAL);
      }
      EventStore.getInstance(context).add(eventRecord);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      synchronized (sessionLock) {
        if (!scanning) {
          return;
        }
      }

      // Alarm broadcasts carrying another session's token are ignored.
      if (ACTION_WIFI_SCAN_INTERVAL.equals(intent.getAction())
          && scanToken.equals(intent.getStringExtra(EXTRA_TOKEN))) {
        triggerScan();
      } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())
          && scanStarted) {
        // The next alarm is scheduled only here or when a start fails, so at most one scan cycle
        // is pending. ScanTask holds its own wake lock.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        scanHandler.post(new ScanTask(this, scanResults));
        alarmScheduler.schedule(scanIntent);
        scanStarted = false;
        wakeLock.release();
      }
    }
  }

  /**
   * For example, 5000 gives 10, 15000 gives 3, 60000 gives 2 and 60001 gives 1.
   */
  private static int intervalToScanCount(final long intervalInMillis) {
    int scanCount;
    if (intervalInMillis <= 5000) {
      scanCount = 10;
    } else if (intervalInMillis <= 20000) {
      scanCount = 3;
    } else if (intervalInMillis <= 60000) {
      scanCount = 2;
    } else {
      scanCount = 1;
    }
    return scanCount;
  }

  private static WifiEventInfo createEventInfo(final WifiPoint point, final Wifi scanResult) {
    return new WifiEventInfo(point,
        new Date(),
        scanResult != null ? scanResult.getRssi() : WifiEventInfo.NO_RSSI);
  }

  /**
   * Constructs a {@link WifiDetector} object
   *
   * @param context The application context
   * @param pointAdapter The point adapter associated with this {@link WifiDetector}
   *
   * @throws java.lang.IllegalArgumentException if context is null or pointAdapter is null
   */
  public WifiDetector(final Context context, final PointAdapter pointAdapter) {
    if (context == null) {
      throw new IllegalArgumentException("context must not be null.");
    }
    if (pointAdapter == null) {
      throw new IllegalArgumentException("adapter must not be null.");
    }
    stateLock = new Object();
    this.context = context;
    this.pointAdapter = pointAdapter;
    // Binding lets excludeMonitoredPoint reach this detector.
    this.pointAdapter.attachDetector(this);
    state = DetectionState.IDLE;
  }

  /**
   * Starts monitoring for the specified WiFi point.
   *
   * @param settings The settings for monitoring
   * @param listener The callback interface for detection events
   *
   * @throws java.lang.IllegalArgumentException
   * if settings is null or listener is null
   */
  public void startMonitoring(final WifiDetectionSettings settings,
                              final WifiDetectionListener listener) {
    if (settings == null) {
      throw new IllegalArgumentException("settings must not be null.");
    }
    if (listener == null) {
      throw new IllegalArgumentException("listener must not be null.");
    }

    synchronized (stateLock) {
      // Failures are posted to the listener on the main thread and never thrown.
      final Error error = checkPreconditions();
      if (error != null) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            listener.onError(error);
          }
        });
        return;
      }
      state = DetectionState.MONITORING;
      monitoringSession = new MonitoringSession(this, settings, listener);
      // Scanning starts under the lock, so a concurrent stop sees a fully started session.
      monitoringSession.startScanning();
    }
  }

  /**
   * Stops monitoring for WiFi point.
   *
   * <p>If monitoring is not running, do nothing.
   */
  public void stopMonitoring() {
    synchronized (stateLock) {
      if (state == DetectionState.MONITORING) {
        monitoringSession.stopScanning();
        monitoringSession = null;
        state = DetectionState.IDLE;
      }
    }
  }

  /**
   * Returns the state of monitoring
   *
   * @return {@code true} if WiFi point is being monitored, otherwise {@code false}
   */
  public boolean isMonitoring() {
    synchronized (stateLock) {
      return state == DetectionState.MONITORING;
    }
  }

  // Notifies a forced exit when an entered point is excluded during monitoring
  void onPointExcluded(final WifiPoint point) {
    // Lock order is stateLock, then pointStates. ScanTask takes only pointStates.
    synchronized (stateLock) {
      if (state == DetectionState.MONITORING) {
        boolean shouldNotify;
        synchronized (monitoringSession.pointStates) {
          PointTransition pointState = monitoringSession.pointStates.remove(point);
          shouldNotify = pointState != null
              && (pointState.getState() == PointTransition.State.ENTERING
              || pointState.getState() == PointTransition.State.ENTER);
        }
        if (shouldNotify) {
          monitoringSession.notifyEvent(createEventInfo(point, null), false, true);
        }
      }
    }
  }

  private Error checkPreconditions() {
    Error result = null;
    // Checked in order and only the first failure is reported. ALREADY_STARTED is reported only
    // when the feature and permissions are present.
    if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI)) {
      result = Error.WIFI_NOT_SUPPORTED;
    } else if (!PermissionChecker.isGranted(context, Manifest.permission.ACCESS_WIFI_STATE)
        || !PermissionChecker.isGranted(context, Manifest.permission.CHANGE_WIFI_STATE)) {
      result = Error.PERMISSION_DENIED;
    } else if (Build.VERSION.SDK_INT >= 23
        && !PermissionChecker.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
      result = Error.PERMISSION_DENIED;
    } else if (state == DetectionState.MONITORING) {
      result = Error.ALREADY_STARTED;
    }
    return result;
  }
}
