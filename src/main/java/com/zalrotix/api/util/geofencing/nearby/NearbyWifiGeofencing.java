/*
 * Watches Wi-Fi scans for the configured SSIDs and reports entering and leaving their range to a
 * GeofencingListener<WifiEventInfo>. The constructor binds a named cache file to this class.
 * startGeofencing then stores the listener and settings, starts a SensorMonitor and starts a
 * WifiDetector, whose callbacks forward enter and exit events and map detector errors. A single
 * lock guards the IDLE/GEOFENCING state, which is shared by the public calls and the sensor
 * callback. A sensor-off report pauses detection without leaving GEOFENCING; stopGeofencing or a
 * mapped detector error returns the session to IDLE. Every error goes through notifyError, so it
 * is posted to the main looper.
 */
package com.zalrotix.api.util.geofencing.nearby;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.sensor.state.SensorStateCallback;
import com.zalrotix.internal.sensor.state.monitor.SensorMonitor;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.wifi.WifiDetectionListener;
import com.zalrotix.api.monitoring.wifi.WifiDetectionSettings;
import com.zalrotix.api.monitoring.wifi.WifiDetector;
import com.zalrotix.api.monitoring.wifi.WifiEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

/**
 * {@link NearbyWifiGeofencing}は指定したSSIDのWifi電波をモニタリングし、
 * Wifi電波の発出元の機器への出入りを検出する機能を提供します。
 */
public final class NearbyWifiGeofencing {
    /**
     * Owner tag passed to WifiCache.bindOwner; when bindOwner refuses this tag for the given file,
     * the constructor throws.
     */
    private static final String CLASS_NAME = "com.zalrotix.api.util.geofencing.nearby.NearbyWifiGeofencing";
    /**
     * Guards state, listener and settings across the public calls and the sensor callback.
     */
    private final Object lock;
    private SessionState state;

    private Handler handler;
    private WifiDetector detector;
    private SensorMonitor sensorMonitor;
    private GeofencingListener<WifiEventInfo> listener;

    private NearbyWifiGeofencingSettings settings;
    /**
     * Receives the detector's results together with the cache; it is given the current settings on
     * each start and is reset on stop and on clearCache.
     */
    private DetectionCallback detectionCallback;

    private WifiCache cache;
    private enum SessionState {
        IDLE, GEOFENCING,
    }

    /**
     * Wifiフェンス状態を保持するファイル名を指定してインスタンスを生成するコンストラクタ。
     *
     * @param context  アプリケーション情報等を取得するためのContext
     * @param fileName Wifiフェンス情報を保持するファイル名
     * @throws IllegalArgumentException contextがnullの場合、ファイル名がnullまたは空の場合、
     *                                  またはファイルが既に他のAPIで使用されている場合
     */
    public NearbyWifiGeofencing(Context context, String fileName) {

        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("file name must not be null or empty.");
        }

        cache = new WifiCache(context.getApplicationContext(), fileName);
        // Binding has to succeed before any other member is built, so a rejected file leaves no
        // monitor or detector created.
        if (!cache.bindOwner(CLASS_NAME)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        this.sensorMonitor = new SensorMonitor(context);
        this.state = SessionState.IDLE;
        this.lock = new Object();
        // Main-looper handler used by notifyError, so onError callbacks run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.detectionCallback = new DetectionCallback(cache);
        this.detector = new WifiDetector(context, detectionCallback);
    }

    /**
     * Wifiジオフェンシングを開始します。
     * @param settings    Wifiジオフェンシング動作を決定するSettings
     * @param listener    ジオフェンシングの結果を受け取るリスナー
     */
    public void startGeofencing(NearbyWifiGeofencingSettings settings,
                                GeofencingListener<WifiEventInfo> listener) {

        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        // Null arguments throw before the lock is taken. A second start while GEOFENCING only
        // posts ALREADY_STARTED to the new listener and leaves the running session and its stored
        // listener untouched.
        synchronized (lock) {
            if (this.state == SessionState.GEOFENCING) {
                notifyError(Error.ALREADY_STARTED, listener);
                return;
            }
            this.listener = listener;
            state = SessionState.GEOFENCING;
            this.settings = settings;
            // Handed over before detection starts, so results are processed under these settings.
            detectionCallback.setSettings(this.settings);
            sensorMonitor.startMonitoring(new SensorStateCallback() {
                @Override
                public void onStateChanged(boolean isProviderEnabled) {
                    // Runs under the same lock and ignores reports after stopGeofencing. Disabling
                    // the provider stops the detector but keeps GEOFENCING, so re-enabling it
                    // restarts detection with the stored settings.
                    synchronized (lock) {
                        if (state == SessionState.GEOFENCING) {
                            if (isProviderEnabled) {
                                startDetection();
                            } else {
                                notifyError(Error.SENSOR_DISABLED, NearbyWifiGeofencing.this.listener);
                                stopDetection();
                            }
                        }
                    }
                }
            });
            // Detection starts at once, without waiting for a first sensor state report.
            startDetection();
        }
    }

    /**
     * Wifiジオフェンシングを停止します。
     */
    public void stopGeofencing() {
        synchronized (lock) {
            // Calling stop while IDLE does nothing.
            if (state != SessionState.IDLE) {
                sensorMonitor.stopMonitoring();
                stopDetection();
                detectionCallback.reset();
                state = SessionState.IDLE;
            }
        }
    }

    /**
     * Wifi電波ジオフェンシング動作のキャッシュ情報を破棄します。
     */
    public void clearCache() {
        // Clears the stored Wi-Fi state and the callback's in-memory state without taking the lock
        // or changing the session state.
        cache.clear();
        detectionCallback.reset();
    }

    /**
     * Takes error and listener as parameters, so the posted task reports to the listener passed in
     * even if the field changes before the task runs.
     */
    private void notifyError(final Error error, final GeofencingListener<WifiEventInfo> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void startDetection() {
        // Only the scan interval and SSID filters go to the detector; the cache expiration and
        // count reach detectionCallback through setSettings.
        WifiDetectionSettings detectionSettings = new WifiDetectionSettings.Builder()
                .setScanInterval(settings.getScanIntervalInMillis())
                .setFilter(settings.getSsidFilters())
                                                                      .build();
        detector.startMonitoring(detectionSettings, new WifiDetectionListener() {
            @Override
            public void onError(WifiDetector.Error detectorError) {
                Error frameworkError;
                // Only WIFI_NOT_SUPPORTED and PERMISSION_DENIED end the session; any other
                // detector error returns here without notifying the listener.
                switch (detectorError) {
                case WIFI_NOT_SUPPORTED:
                    frameworkError = Error.NOT_SUPPORTED;
                    break;
                case PERMISSION_DENIED:
                    frameworkError = Error.PERMISSION_DENIED;
                    break;
                default:
                    return;
                }
                notifyError(frameworkError, listener);
                // Returns the session to IDLE, so a later startGeofencing can begin a new one.
                stopGeofencing();
            }

            @Override
            public void onEnter(EventInfo event) {
                // The cast expects the detector to deliver only WifiEventInfo; unlike errors,
                // enter and exit reach the listener on the detector's calling thread, not through
                // the handler.
                listener.onEnter((WifiEventInfo) event);
            }

            @Override
            public void onExit(EventInfo event) {
                listener.onExit((WifiEventInfo) event);
            }
        });
    }

    private void stopDetection() {
        detector.stopMonitoring();
    }
}
