package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.ble.BeaconDetectionListener;
import com.zalrotix.api.monitoring.ble.BeaconDetectionSettings;
import com.zalrotix.api.monitoring.ble.BeaconDetector;
import com.zalrotix.api.monitoring.ble.BeaconEventInfo;
import com.zalrotix.api.util.geofencing.BeaconGeofencingListener;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.internal.util.geofencing.SensorStateCallback;
import com.zalrotix.internal.util.geofencing.beacon.BeaconGenreCache;
import com.zalrotix.internal.util.geofencing.beacon.BeaconSensorWatcher;

import java.util.List;

/**
 * The manager of the Type-I geofencing using genre information.
 * <p>You can implement the Type-I geofencing using the retrieved genres near the specified location, and you can
 * detect Trackr, Ubiquatous and iBeacon.
 * <p>To startup the Type-I geofencing, you need to call at least {@link #prepare(List, int, PrepareCallback)} and
 * {@link #startGeofencing(BeaconGenreBulkFetchGeofencingSettings, BeaconGeofencingListener)} methods.
 * <p>To stop the Type-I geofencing, you can call {@link #stopGeofencing()}.
 * <p>The {@link BeaconGeofencingListener} methods are called in the main thread.
 *
 * <p>{@link #prepare(List, int, PrepareCallback)} and {@link #startGeofencing(BeaconGenreBulkFetchGeofencingSettings, BeaconGeofencingListener)}
 * must not be called concurrently from different threads.
 */
public final class BeaconGenreBulkFetchGeofencing {

    /**
     * This tag claims ownership of the genre file. GpsGenreBulkFetchGeofencing claims with its own
     * tag, so the two classes cannot share one file name.
     */
    private static final String FILE_OWNER_TAG = BeaconGenreBulkFetchGeofencing.class.getName();

    /**
     * These are bit flags that can be combined. Together they form TARGET_MASK = 7.
     */
    public static final int TARGET_IBEACON = 1;
    public static final int TARGET_UBIQUITOUS = 2;
    public static final int TARGET_TRACKR = 4;

    private static final int TARGET_MASK =
            TARGET_IBEACON | TARGET_UBIQUITOUS | TARGET_TRACKR;

    private final Object stateLock;
    private State state;

    private Handler handler;
    private BeaconDetector beaconDetector;
    private BeaconDetectionListener detectionListener;
    private BeaconDetectionSettings detectionSettings;
    private GeofencingListener<BeaconEventInfo> geofencingListener;

    private GenreFileStore genreStore;
    private BeaconGenreCache cache;
    private BeaconSensorWatcher sensorWatcher;

    /**
     * Creates a {@link BeaconGenreBulkFetchGeofencing} instance.
     * @param context the Context to use
     * @param fileName the unique file name thats use to save the genre information near the specified location
     * @throws IllegalArgumentException if the context is null
     * @throws IllegalArgumentException if the file name is null or empty
     * @throws IllegalArgumentException if the file name has already been used for other genre api
     *             (e.g. {@link com.zalrotix.api.util.geofencing.genre.GpsGenreBulkFetchGeofencing})
     */
    public BeaconGenreBulkFetchGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        genreStore = new GenreFileStore(context.getApplicationContext(), fileName);
        // If the file is already claimed, the constructor throws before creating the cache, the
        // detector or the watcher.
        if (! genreStore.claimOwner(FILE_OWNER_TAG)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }
        cache = new BeaconGenreCache(genreStore);
        beaconDetector = new BeaconDetector(context, cache);
        state = State.IDLE;
        stateLock = new Object();
        // Errors are posted to the main looper, so listeners and callbacks receive them on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
        sensorWatcher = new BeaconSensorWatcher(context);
    }

    /**
     * Prepares the genre information near locations specified by the given {@code genres}.
     * <p>If you apply the service to a location where there is no or very rare information on the designated genre,
     * you can use this method to host genres you want to treat near the location.
     * <p>{@link #prepare(List, int, PrepareCallback)} and {@link #startGeofencing(BeaconGenreBulkFetchGeofencingSettings, BeaconGeofencingListener)}
     * must not be called concurrently from different threads.
     * @param genres genres to set up near the location to detect
     * @param targetTypes the target devices to set up (Trackr, Ubiquitous and iBeacon is the item of the target)
     * @param callback callback for receiving the result of this method
     * @throws IllegalArgumentException if the targetTypes is invalid value
     * @throws IllegalArgumentException if the callback is null.
     */
    public void prepare(List<Genre> genres, int targetTypes, final PrepareCallback callback) {
        // Bits outside TARGET_MASK are ignored. For example, 8 alone is rejected, while 9 is
        // accepted as iBeacon only.
        if ((targetTypes & TARGET_MASK) == 0) {
            throw new IllegalArgumentException("All target types are disabled. Select at least one.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        synchronized (stateLock) {
            // A call made while preparing or geofencing is rejected through the callback on the
            // main thread, not by an exception.
            if (state != State.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(com.zalrotix.api.util.geofencing.Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            // The state moves to PREPARING under the lock, and the fetch then runs outside it.
            // This allows only one prepare at a time and blocks startGeofencing until the fetch
            // finishes.
            state = State.PREPARING;
        }
        // Genre filter flags for iBeacon, Ubiquitous and Trackr
        int filters = selectFlag(targetTypes, TARGET_IBEACON, 4)
                | selectFlag(targetTypes, TARGET_UBIQUITOUS, 8)
                | selectFlag(targetTypes, TARGET_TRACKR, 16);
        // For example, targetTypes 5 (iBeacon and Trackr) gives filters 4 | 16 = 20.
        GenreBulkFetcher.fetch(genres, filters, genreStore, new PrepareCallback() {
            @Override
            public void onPrepared() {
                // The state returns to IDLE before the caller is notified, so the caller's
                // callback can call startGeofencing or prepare right away.
                synchronized (stateLock) {
                    state = State.IDLE;
                }
                callback.onPrepared();
            }

            @Override
            public void onError(com.zalrotix.api.util.geofencing.Error error) {
                synchronized (stateLock) {
                    state = State.IDLE;
                }
                callback.onError(error);
            }
        });
    }

    /**
     * Starts the type-I geofencing.
     * <p>The call of this method requires Location permissions.
     * <p><b>Note:</b> Geofencing service will be stopped when the Location Permission is not allowed to use.
     * If you re-grant the permission, you need to call this method again.
     * <p>{@link #prepare(List, int, PrepareCallback)} and {@link #startGeofencing(BeaconGenreBulkFetchGeofencingSettings, BeaconGeofencingListener)}
     * must not be called concurrently from different threads.
     * @param settings configuration for geofencing
     * @param listener the type-I geofencing listener
     * @throws IllegalArgumentException if the settings is null.
     * @throws IllegalArgumentException if the listener is null.
     */
    public void startGeofencing(BeaconGenreBulkFetchGeofencingSettings settings,
                                BeaconGeofencingListener listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }
        synchronized (stateLock) {
            // Rejections are posted to the listener, not thrown. The state stays unchanged.
            if (state == State.GEOFENCING) {
                notifyError(com.zalrotix.api.util.geofencing.Error.ALREADY_STARTED, listener);
            }else
            if (state == State.PREPARING) {
                notifyError(com.zalrotix.api.util.geofencing.Error.ILLEGAL_STATE, listener);
            } else {
                // Geofencing can start only from IDLE.
                state = State.GEOFENCING;
                BeaconDetectionSettings newSettings = new BeaconDetectionSettings.Builder()
                        .setScanInterval(settings.getScanIntervalMillis())
                        .setTargetTypes(toTargetFlags(settings.getTargetTypes()))
                        .build();
                geofencingListener = listener;
                detectionSettings = newSettings;
                detectionListener = new BeaconListenerAdapter(listener);
                // The state is already GEOFENCING, so a sensor change reported from now on is
                // acted on.
                sensorWatcher.start(new SensorStateListener());
                beaconDetector.startMonitoring(detectionSettings, detectionListener);
            }
        }

    }

    /**
     * Stops the type-I geofencing.
     */
    public void stopGeofencing() {
        synchronized (stateLock) {
            // During PREPARING this does nothing, and the fetch still returns the state to IDLE.
            if (state == State.GEOFENCING) {
                sensorWatcher.stop();
                beaconDetector.stopMonitoring();
                cache.clear();
                state = State.IDLE;
            }
        }
    }

    /**
     * Clears the cached genre information.
     * <p>In case you apply the service to another location, this method allow you to remove all the cached genres
     * specified by the previous location.
     */
    public void clearCache() {
        // The file store is cleared outside the lock, and the in-memory cache is cleared under it.
        genreStore.clear();
        synchronized (stateLock) {
            cache.clear();
        }
    }

    private void notifyError(
            final com.zalrotix.api.util.geofencing.Error error, final GeofencingListener<BeaconEventInfo> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Returns filter when any bit of flag is set in targetTypes, and 0 otherwise.
     */
    private int selectFlag(int targetTypes, int flag, int filter) {
        return ((targetTypes & flag) == 0) ? 0 : filter;
    }

    private int toTargetFlags(int targetTypes) {
        return selectFlag(targetTypes, TARGET_IBEACON, 1)
                | selectFlag(targetTypes, TARGET_UBIQUITOUS, 2)
                | selectFlag(targetTypes, TARGET_TRACKR, 4);
    }

    /**
     * Detection events go straight to the listener, without being posted through the handler.
     */
    private class BeaconListenerAdapter implements BeaconDetectionListener {

        private BeaconGeofencingListener listener;

        private BeaconListenerAdapter(BeaconGeofencingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEnter(EventInfo info) {
            listener.onEnter((BeaconEventInfo) info);
        }

        @Override
        public void onExit(EventInfo info) {
            listener.onExit((BeaconEventInfo) info);
        }

        @Override
        public void onRange(List<BeaconEventInfo> detectedInfo) {
            listener.onRange(detectedInfo);
        }

        @Override
        public void onError(BeaconDetector.Error error) {
            // Permission and BLE support errors stop geofencing before the listener is told, so
            // the state is IDLE and startGeofencing can be called again. All other detector errors
            // are ignored.
            switch (error) {
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(com.zalrotix.api.util.geofencing.Error.PERMISSION_DENIED);
                    break;
                case BLE_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(com.zalrotix.api.util.geofencing.Error.NOT_SUPPORTED);
                    break;
                default:
                    break;
            }
        }
    }

    private class SensorStateListener implements SensorStateCallback {
        @Override
        public void onSensorStateChanged(boolean enabled) {
            // The state is re-checked under the lock so that a sensor event arriving after
            // stopGeofencing() cannot restart the detector.
            synchronized (stateLock) {
                if (state == State.GEOFENCING) {
                    // Turning the sensor off keeps the state at GEOFENCING. When it is turned back
                    // on, monitoring resumes with the saved settings and listener.
                    if (enabled) {
                        beaconDetector.startMonitoring(detectionSettings, detectionListener);
                    } else {
                        beaconDetector.stopMonitoring();
                        notifyError(com.zalrotix.api.util.geofencing.Error.SENSOR_DISABLED, geofencingListener);
                    }
                }
            }

        }
    }

    /**
     * A new instance starts in IDLE.
     */
    private enum State {
        PREPARING,
        GEOFENCING,
        IDLE,
    }

}
