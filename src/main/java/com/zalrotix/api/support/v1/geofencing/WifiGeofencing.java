package com.zalrotix.api.support.v1.geofencing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.core.monitoring.sensor.SensorStateCallback;
import com.zalrotix.core.monitoring.sensor.wifi.SensorMonitor;
import com.zalrotix.core.monitoring.sensor.wifi.WifiFilterLoader;
import com.zalrotix.core.monitoring.sensor.wifi.WifiScanStore;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.wifi.WifiDetectionListener;
import com.zalrotix.api.monitoring.wifi.WifiDetectionSettings;
import com.zalrotix.api.monitoring.wifi.WifiDetector;
import com.zalrotix.api.monitoring.wifi.WifiEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;

import java.util.List;

/**
 * Monitor entering / exiting Wi-Fi access points matched to the Pages.
 * @deprecated This class is deprecated.
 */
@Deprecated
public final class WifiGeofencing {

    /**
     * Owner key passed to the registry; another api that claimed the same fileName under a
     * different key makes acquire fail.
     */
    private static final String CLASS_NAME = "com.zalrotix.api.support.v1.geofencing.WifiGeofencing";

    private final Context context;

    private final String fileName;

    private final Object lock;

    private GeofencingState state;

    private Handler mainHandler;

    private WifiDetector detector;

    private SensorMonitor sensorMonitor;

    private FileUsageRegistry fileUsageRegistry;

    private WifiScanStore scanStore;

    private WifiDetectionSettings detectionSettings;

    private WifiDetectionListener detectionListener;

    private GeofencingListener<WifiEventInfo> listener;

    /**
     * Construct a {@code WifiGeofencing} instance with specified {@code Context} and identifier.
     *
     * @param context the context required by this geofencing
     * @param fileName the identifier
     * @throws IllegalArgumentException if {@code context} is null, {@code fileName} is null or empty,
     *         or the other api has already used the specified {@code fileName}.
     */
    public WifiGeofencing(final Context context, final String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }
        // Keeps the application context so that a short-lived context passed in is not held for
        // the life of this object.
        this.context = context.getApplicationContext();
        this.fileName = fileName;
        this.fileUsageRegistry = new FileUsageRegistry(this.context, this.fileName);
        // The constructor throws before any store, detector or monitor is created, so a refused
        // fileName leaves nothing running.
        if (!this.fileUsageRegistry.acquire(CLASS_NAME)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }
        this.scanStore = new WifiScanStore(this.fileUsageRegistry);
        this.detector = new WifiDetector(this.context, this.scanStore);
        this.state = GeofencingState.IDLE;
        this.lock = new Object();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.sensorMonitor = new SensorMonitor(this.context);
    }

    /**
     * Prepare the Pages and Wi-Fi access point information stored in {@code fileName}.
     *
     * @param callback the callback notified when the preparation of geofencing terminates
     * @throws IllegalArgumentException if {@code callback} is {@code null}
     */
    public void prepare(final PrepareCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        // check illegal state
        synchronized (lock) {
            // Only IDLE may prepare. A second call while PREPARING or GEOFENCING is reported on
            // the main thread rather than thrown, and the state stays as it is.
            if (state != GeofencingState.IDLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            // Set under the lock so that startGeofencing refuses to start until the preparer's
            // callback returns the state to IDLE.
            state = GeofencingState.PREPARING;
        }

        GeofencingPreparer.prepare(PointType.WIFI, fileUsageRegistry, new PrepareCallback() {
            @Override
            public void onPrepared() {
                // Both outcomes return to IDLE before the caller's callback runs, so the caller
                // may call startGeofencing from inside it.
                synchronized (lock) {
                    state = GeofencingState.IDLE;
                }
                callback.onPrepared();
            }

            @Override
            public void onError(final Error error) {
                synchronized (lock) {
                    state = GeofencingState.IDLE;
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Start geofencing.
     * <p>
     * If geofencing is already started, preparing is not completed or no filter is prepared,
     * the error is notified to the listener.
     * </p>
     *
     * @param settings the settings for geofencing
     * @param listener the listener to notifies the Wi-Fi access point enter / exit events
     * @throws IllegalArgumentException if {@code settings} or {@code listener} is {@code null}
     */
    public void startGeofencing(final WifiGeofencingSettings settings, final GeofencingListener<WifiEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {
            // State errors here are posted to the main looper, never thrown, and leave the state
            // unchanged.
            if (state == GeofencingState.GEOFENCING) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(Error.ALREADY_STARTED);
                    }
                });

            } else if (state == GeofencingState.PREPARING) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(Error.ILLEGAL_STATE);
                    }
                });

            } else {
                // An empty filter means nothing has been prepared for Wi-Fi. That is reported as
                // ILLEGAL_STATE and the state stays IDLE.
                final List<String> list = WifiFilterLoader.loadFilter(fileUsageRegistry);

                if (list.isEmpty()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(Error.ILLEGAL_STATE);
                        }
                    });
                } else {
                    // GEOFENCING is set before the sensor monitor starts, so a sensor callback
                    // delivered during start already sees it. The callback takes the same lock.
                    state = GeofencingState.GEOFENCING;
                    detectionSettings = new WifiDetectionSettings.Builder()
                            .setScanInterval(settings.getScanIntervalInMillis())
                            .setFilter(list)
                            .build();
                    this.listener = listener;
                    detectionListener = new WifiEventListener(listener);

                    // Detection starts at once whatever the sensor state; the sensor listener
                    // later pauses or resumes it.
                    sensorMonitor.start(new SensorStateListener());
                    startDetection();
                }
           }
        }
    }

    /**
     * Stop geofencing.
     * <p>
     * For cost-saving, applications should always stop geofencing after the service is no longer needed.
     * </p>
     */
    public void stopGeofencing() {
        synchronized (lock) {
            // This has no effect unless GEOFENCING, so repeated calls, or calls while PREPARING,
            // change nothing.
            if (state == GeofencingState.GEOFENCING) {
                sensorMonitor.stop();
                stopDetection();
                state = GeofencingState.IDLE;
            }
        }
    }

    /**
     * Clear cached Pages identifier and Wi-Fi access point information.
     */
    public void clearCache() {
        // This is not guarded by the lock or the state and runs even while geofencing.
        fileUsageRegistry.clear();
    }

    private void startDetection() {
        // Both fields are set only by startGeofencing, so a sensor-enabled event before any start
        // does nothing.
        if (detectionSettings != null && detectionListener != null) {
            detector.startMonitoring(detectionSettings, detectionListener);
        }
    }

    private void stopDetection() {
        detector.stopMonitoring();
    }

    private void postError(final Error error, final GeofencingListener<WifiEventInfo> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Forwards detector events to the caller's listener. Only permission and unsupported errors
     * are passed on; other detector errors are dropped.
     */
    private class WifiEventListener implements WifiDetectionListener {
        private GeofencingListener<WifiEventInfo> listener;

        public WifiEventListener(final GeofencingListener<WifiEventInfo> listener) {
            this.listener = listener;
        }

        @Override
        public void onError(final WifiDetector.Error error) {
            switch (error) {
                case PERMISSION_DENIED:
                    // Geofencing is stopped before the listener is told. Unlike the state errors,
                    // this listener is called directly on the detector's thread, not through
                    // mainHandler.
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    break;
                case WIFI_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    break;
                default:
                    // nop
            }
        }

        @Override
        public void onEnter(final EventInfo eventInfo) {
            // Assumes the detector delivers WifiEventInfo; any other EventInfo subtype throws
            // ClassCastException here.
            listener.onEnter((WifiEventInfo) eventInfo);
        }

        @Override
        public void onExit(final EventInfo eventInfo) {
            listener.onExit((WifiEventInfo) eventInfo);
        }
    }

    /**
     * A sensor toggle pauses or resumes detection without leaving GEOFENCING. Disabling is
     * reported as SENSOR_DISABLED; re-enabling is silent.
     */
    private class SensorStateListener implements SensorStateCallback {
        @Override
        public void onSensorStateChanged(final boolean enabled) {
            synchronized (lock) {
                if (state == GeofencingState.GEOFENCING) {
                    if (enabled) {
                        startDetection();
                    } else {
                        stopDetection();
                        if (listener != null) {
                            postError(Error.SENSOR_DISABLED, listener);
                        }
                    }
                }
            }
        }
    }

    /**
     * IDLE is both the initial state and the state after prepare completes or geofencing stops.
     */
    private enum GeofencingState {
        PREPARING,
        GEOFENCING,
        IDLE
    }

}
