package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsDetectionListener;
import com.zalrotix.api.monitoring.gps.GpsDetector;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.internal.util.geofencing.LocationRequester;
import com.zalrotix.internal.util.geofencing.SensorStateCallback;
import com.zalrotix.internal.util.geofencing.gps.GpsPointStore;
import com.zalrotix.internal.util.geofencing.gps.LocationSensorWatcher;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * The manager of the Type-S geofencing using genre information.
 * <p>
 * You can implement the Type-S geofencing using the retrieved genres near the specified location.
 * To startup the Type-S geofencing, you need to call at least
 * {@link #prepare(List, PrepareCallback)} and
 * {@link #startGeofencing(GpsGenreBulkFetchGeofencingSettings, GeofencingListener)} methods.
 * <p> To stop the Type-S geofencing, you can call {@link #stopGeofencing()}.
 * <p> The {@link GeofencingListener} methods are called in the main thread.
 * <p> <b>Note:</b> This class uses
 * <a href = "https://developers.google.com/android/reference/com/google/android/gms/location/FusedLocationProviderApi">
 * Fused Location Provider</a>
 * and you need to setup the play services to use it.
 * cf. <a href="https://developers.google.com/android/guides/setup">Set up Google Play services SDK</a>
 * <p>
 * {@link #prepare(List, PrepareCallback)} and
 * {@link #startGeofencing(GpsGenreBulkFetchGeofencingSettings, GeofencingListener)}
 * must not be called concurrently from different threads.
 */
public final class GpsGenreBulkFetchGeofencing {

    /**
     * This tag claims ownership of the genre file. BeaconGenreBulkFetchGeofencing uses a different
     * tag for the same check.
     */
    private static final String FILE_OWNER_TAG = GpsGenreBulkFetchGeofencing.class.getName();

    private final Context appContext;
    private final Object stateLock;
    private State state;

    private GpsDetector gpsDetector;
    private GeofencingListener<GpsEventInfo> listener;
    private GpsListenerAdapter detectionListener;
    private Handler mainHandler;
    private Handler threadHandler;
    /**
     * A new thread is created on each startGeofencing and quit in stopGeofencing. Location lookups
     * run on it, off the main thread.
     */
    private HandlerThread handlerThread;
    private LocationRequester locationRequester;
    private LocationUpdateListener locationListener;
    private GpsGenreBulkFetchGeofencingSettings settings;

    private GenreFileStore genreStore;
    private GpsPointStore pointStore;
    private LocationSensorWatcher sensorMonitor;

    /**
     * Creates a {@link GpsGenreBulkFetchGeofencing} instance.
     *
     * @param context  the Context to use
     * @param fileName the unique file name thats use to save the genre information near the specified location
     * @throws IllegalArgumentException if the context is null
     * @throws IllegalArgumentException if the file name is null or empty
     * @throws IllegalArgumentException if the file name has already been used for other genre api
     *                                  (e.g. {@link com.zalrotix.api.util.geofencing.genre.BeaconGenreBulkFetchGeofencing})
     */
    public GpsGenreBulkFetchGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }
        this.appContext = context.getApplicationContext();
        genreStore = new GenreFileStore(this.appContext, fileName);
        pointStore = new GpsPointStore(genreStore);
        // If this throws, the point store built above is simply discarded along with the instance.
        if (!genreStore.claimOwner(FILE_OWNER_TAG)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        locationRequester = new LocationRequester(context);
        gpsDetector = new GpsDetector(context);
        sensorMonitor = new LocationSensorWatcher(context);
        state = State.IDLE;
        stateLock = new Object();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Prepares the genre information near locations specified by the given {@code genres}.
     * <p>If you apply the service to a location where there is no or very rare information on the designated genre,
     * you can use this method to host genres you want to treat near the location.
     * <p>{@link #prepare(List, PrepareCallback)} and
     * {@link #startGeofencing(GpsGenreBulkFetchGeofencingSettings, GeofencingListener)}
     * must not be called concurrently from different threads.
     *
     * @param genres   genres to set up near the location to detect
     * @param callback callback for receiving the result of this method
     * @throws IllegalArgumentException if the callback is null.
     */
    public void prepare(List<Genre> genres, final PrepareCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }
        synchronized (stateLock) {
            // A call made while preparing or geofencing is rejected through the callback on the
            // main thread, not by an exception.
            if (state != State.IDLE) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(com.zalrotix.api.util.geofencing.Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            state = State.PREPARING;
        }
        // Genre filter flag for GPS points
        int filters = (1);
        GenreBulkFetcher.fetch(genres, filters, genreStore, new PrepareCallback() {
            @Override
            public void onPrepared() {
                // The state returns to IDLE before the caller is notified, so the caller's
                // callback can start geofencing right away.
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
     * Starts the geofencing.
     * <p>The call of this method requires Location permissions.
     * <p><b>Note:</b> Geofencing service will be stopped when the Location Permission is not allowed to use.
     * If you re-grant the permission, you need to call this method again.
     * <p>{@link #prepare(List, PrepareCallback)} and
     * {@link #startGeofencing(GpsGenreBulkFetchGeofencingSettings, GeofencingListener)}
     * must not be called concurrently from different threads.
     *
     * @param settings configuration for geofencing
     * @param listener the type-S geofencing listener
     * @throws IllegalArgumentException if the settings is null.
     * @throws IllegalArgumentException if the listener is null.
     */
    public void startGeofencing(GpsGenreBulkFetchGeofencingSettings settings,
                                GeofencingListener<GpsEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }
        synchronized (stateLock) {
            if (state == State.GEOFENCING) {
                notifyError(com.zalrotix.api.util.geofencing.Error.ALREADY_STARTED, listener);
            } else if (state == State.PREPARING) {
                notifyError(com.zalrotix.api.util.geofencing.Error.ILLEGAL_STATE, listener);
            } else {
                // Geofencing can start only from IDLE. Rejections above are posted, and the state
                // is left unchanged.
                state = State.GEOFENCING;
                this.settings = settings;
                this.listener = listener;
                this.locationListener = new LocationUpdateListener();
                this.detectionListener = new GpsListenerAdapter(listener);
                this.handlerThread = new HandlerThread(getClass().getName() + this.hashCode());
                this.handlerThread.start();
                this.threadHandler = new Handler(handlerThread.getLooper());

                // Turning the sensor off stops updates but keeps the state at GEOFENCING, so
                // turning it back on resumes updates. The error goes to the listener stored at the
                // time of the event.
                sensorMonitor.start(new SensorStateCallback() {
                    @Override
                    public void onSensorStateChanged(boolean on) {
                        synchronized (stateLock) {
                            if (state == State.GEOFENCING) {
                                if (!on) {
                                    stopLocationUpdates();
                                    notifyError(com.zalrotix.api.util.geofencing.Error.SENSOR_DISABLED, GpsGenreBulkFetchGeofencing.this.listener);
                                } else {
                                    startLocationUpdates();
                                }
                            }
                        }
                    }
                });
                // This must come after settings, locationListener and detectionListener are
                // assigned, because startLocationUpdates reads all three.
                startLocationUpdates();
            }
        }
    }

    /**
     * Stops the geofencing.
     */
    public void stopGeofencing() {
        synchronized (stateLock) {
            if (state == State.GEOFENCING) {
                // quit() discards location tasks that have not run yet. A task that is already
                // running re-checks the state before it touches the detector.
                handlerThread.quit();
                sensorMonitor.stop();
                stopLocationUpdates();
                // Both the stored points and the detector's points are cleared, so the next start
                // begins with none being monitored.
                pointStore.clear();
                gpsDetector.clearPoints();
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
        genreStore.clear();
        synchronized (stateLock) {
            gpsDetector.clearPoints();
            pointStore.clear();
        }
    }

    /**
     * Changes the generating interval of the location update events.
     * <p>The initial interval is specified by {@link GpsGenreBulkFetchGeofencingSettings}.
     *
     * @param intervalInMillis the generating interval in milliseconds
     * @throws IllegalArgumentException if the intervalInMillis is not a positive number.
     */
    public void changeLocationRequestInterval(long intervalInMillis) {
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis must be positive number.");
        }
        synchronized (stateLock) {
            // Applies only while geofencing. The new interval is not saved in settings, so when a
            // sensor comes back on, updates restart at the settings interval.
            if (state == State.GEOFENCING && locationListener != null) {
                // The old request is removed first, so only one update request stays registered.
                locationRequester.removeUpdates();
                locationRequester.requestUpdates(intervalInMillis, locationListener);
            }
        }
    }

    private void notifyError(final com.zalrotix.api.util.geofencing.Error error, final GeofencingListener<GpsEventInfo> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Every caller holds stateLock.
     */
    private void startLocationUpdates() {
        locationRequester.requestUpdates(settings.getLocationRequestIntervalInMillis(), locationListener);
        gpsDetector.startMonitoring(detectionListener);
    }

    private void stopLocationUpdates() {
        locationRequester.removeUpdates();
        gpsDetector.stopMonitoring();
    }

    private enum State {
        PREPARING,
        GEOFENCING,
        IDLE,
    }

    private class GpsListenerAdapter implements GpsDetectionListener {

        private GeofencingListener<GpsEventInfo> listener;

        private GpsListenerAdapter(GeofencingListener<GpsEventInfo> listener) {
            this.listener = listener;
        }

        @Override
        public void onEnter(EventInfo info) {
            listener.onEnter((GpsEventInfo) info);
        }

        @Override
        public void onExit(EventInfo info) {
            listener.onExit((GpsEventInfo) info);
        }

        @Override
        public void onError(GpsDetector.Error error) {
            // Permission and support errors stop geofencing, then are reported directly.
            // NOT_AVAILABLE is examined further. TOO_MANY_POINTS is reported while geofencing
            // continues.
            switch (error) {
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(com.zalrotix.api.util.geofencing.Error.PERMISSION_DENIED);
                    break;
                case LOCATION_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(com.zalrotix.api.util.geofencing.Error.NOT_SUPPORTED);
                    break;
                case NOT_AVAILABLE:
                    recoverFromUnavailable();
                    break;
                case TOO_MANY_POINTS:
                    listener.onError(com.zalrotix.api.util.geofencing.Error.INTERNAL_ERROR);
                    break;
            }
        }

        /**
         * If Play services are unavailable, or the network provider is enabled and the cause is
         * still unknown, geofencing stops. If only the network provider is off, updates stop but
         * the state stays GEOFENCING, so the sensor watcher can resume them.
         */
        private void recoverFromUnavailable() {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            int code = api.isGooglePlayServicesAvailable(appContext);
            if (code != ConnectionResult.SUCCESS) {
                notifyError(com.zalrotix.api.util.geofencing.Error.INTERNAL_ERROR, listener);
                stopGeofencing();
            } else {
                LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    notifyError(com.zalrotix.api.util.geofencing.Error.SENSOR_DISABLED, listener);
                    stopLocationUpdates();
                } else {
                    notifyError(com.zalrotix.api.util.geofencing.Error.INTERNAL_ERROR, listener);
                    stopGeofencing();
                }
            }
        }
    }

    private class LocationUpdateListener implements LocationRequester.Listener {

        @Override
        public void onLocationChanged(final Location location) {
            synchronized (stateLock) {
                // Locations that arrive after stopGeofencing() are dropped.
                if (state == State.GEOFENCING) {
                    threadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<GpsPoint> latestPoints = pointStore.findPoints(
                                    location.getLatitude(), location.getLongitude());
                            List<GpsPoint> monitoringPoints = gpsDetector.getMonitoringPoints();

                            // For example, monitoring {A, B} and latest {B, C} give differences
                            // {A} to remove and latestPoints {C} to add. B is left in place. This
                            // relies on GpsPoint equality.
                            List<GpsPoint> differences = new ArrayList<>(monitoringPoints);
                            differences.removeAll(latestPoints);
                            latestPoints.removeAll(monitoringPoints);
                            // The state is checked again because stopGeofencing() may have run
                            // while this task was waiting. The lookup stays outside the lock so it
                            // does not block the lock's other users.
                            synchronized (stateLock) {
                                if (state == State.GEOFENCING) {
                                    gpsDetector.removePoints(differences);
                                    gpsDetector.addPoints(latestPoints);
                                }
                            }
                        }
                    });
                }
            }
        }
    }
}
