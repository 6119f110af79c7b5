/*
 * Drives GPS geofencing through IDLE, PREPARING and GEOFENCING states, all guarded by one lock.
 * prepare hands point loading to GeofenceTargetPreparer and returns to IDLE when it reports back.
 * startGeofencing stores the settings and listeners, starts a sensor watcher, then starts location
 * updates and the detector. Each location update asks geofenceCalculator for nearby points and
 * swaps the detector's monitored set to match, so only points near the device are watched. Sensor
 * loss and detector errors pause or stop monitoring and are reported to the caller's listener, and
 * stopGeofencing clears the calculator and the detector's points.
 */
package com.zalrotix.api.support.v1.geofencing;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.geofencing.support.SensorStateCallback;
import com.zalrotix.internal.geofencing.support.LocationRequester;
import com.zalrotix.internal.geofencing.support.gps.GeofenceCalculator;
import com.zalrotix.internal.geofencing.support.gps.SensorMonitor;
import com.zalrotix.api.GpsPoint;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsDetectionListener;
import com.zalrotix.api.monitoring.gps.GpsDetector;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * 指定したLocationの登録範囲に対するジオフェンシングの機能を提供するAPIです。
 *
 * ジオフェンシング中は取得した位置情報を元に、その周辺にあるPointを監視対象として登録し直します。
 */
@Deprecated
public final class GpsGeofencing {

    private static final String CLASS_NAME = GpsGeofencing.class.getName();

    private enum State {PREPARING, GEOFENCING, IDLE}
    /**
     * Guarded by lock; the location and sensor callbacks ignore events unless it is GEOFENCING.
     */
    private State state;

    private GpsDetector gpsDetector;
    private GeofenceCalculator geofenceCalculator;
    private Handler handler;
    /**
     * Application context, also used by handleUnavailable for the Play services and
     * LocationManager checks.
     */
    private final Context context;
    private final Object lock;
    private LocationRequester locationRequester;
    private FileUsageRegistry fileStore;
    private SensorMonitor sensorMonitor;
    private GeofencingListener<GpsEventInfo> listener;
    /**
     * settings, locationListener and detectionListener are set by startGeofencing and must be in
     * place before startLocationMonitoring runs, since it reads all three.
     */
    private GpsGeofencingSettings settings;
    private LocationUpdateListener locationListener;
    private DetectionForwarder detectionListener;

    /**
     * GpsGeofencingを初期化します。
     * @param context アプリケーションコンテキスト
     * @param fileName ジオフェンス範囲に設定したLocationを保存するファイル名
     * @exception IllegalArgumentException contextが<code>null</code>の場合、fileNameが空の場合、または、既に異なるAPIで使用しているファイル名の場合
     */
    public GpsGeofencing(Context context, String fileName){
        if(context == null){
            throw new IllegalArgumentException("context must not be null.");
        }

        if(TextUtils.isEmpty(fileName)){
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        this.context = context.getApplicationContext();
        fileStore = new FileUsageRegistry(this.context, fileName);
        geofenceCalculator = new GeofenceCalculator(fileStore);
        // A false result from registerOwner for this class's name makes construction fail.
        if(!fileStore.registerOwner(CLASS_NAME)){
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        locationRequester = new LocationRequester(context);
        gpsDetector = new GpsDetector(this.context);
        sensorMonitor = new SensorMonitor(context);

        state = State.IDLE;
        lock = new Object();
        handler = new Handler(Looper.getMainLooper());
    };

    //region public methods

    /**
     * Locationの登録範囲の準備をします。
     *
     * @param callback 登録範囲の準備の結果を通知するコールバック
     * @exception IllegalArgumentException callbackに<code>null</code>を指定した場合
     */
    public void prepare(final PrepareCallback callback) {
        if(callback == null){
            throw new IllegalArgumentException("callback must not be null.");
        }

        synchronized (lock){
            // Only IDLE may prepare; otherwise ILLEGAL_STATE is posted to the main thread and the
            // state is kept.
            if(state != State.IDLE){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            state = State.PREPARING;
        }

        // No worker thread here: the caller's callback is invoked directly from these wrappers, on
        // whatever thread the preparer calls them.
        GeofenceTargetPreparer.prepare(PointType.GPS, fileStore, new PrepareCallback() {
            @Override
            public void onPrepared() {
                synchronized (lock){
                    // The state goes back to IDLE before the caller is told, so onPrepared or
                    // onError may call prepare or startGeofencing again.
                    state = State.IDLE;
                }
                callback.onPrepared();
            }

            @Override
            public void onError(Error error) {
                synchronized (lock) {
                    state = State.IDLE;
                }
                callback.onError(error);
            }
        });
    }

    /**
     * 位置情報取得間隔を設定し、ジオフェンシングを開始します。
     * @param settings 位置情報取得間隔
     * @param listener ジオフェンシングイベントを受け取るリスナー
     * @exception IllegalArgumentException settingsまたはlistenerに<code>null</code>を指定した場合
     */
    public void startGeofencing(GpsGeofencingSettings settings, GeofencingListener<GpsEventInfo> listener) {
        if(settings == null){
            throw new IllegalArgumentException("settings must not be null.");
        }

        if(listener == null){
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {
            // Refusals are posted to the listener passed in; a running session's stored listener
            // is left untouched.
            if(state == State.GEOFENCING) {
                notifyError(Error.ALREADY_STARTED, listener);
            } else if(state == State.PREPARING){
                notifyError(Error.ILLEGAL_STATE, listener);
            } else {
                state = State.GEOFENCING;

                this.settings = settings;
                this.listener = listener;
                locationListener = new LocationUpdateListener();
                detectionListener = new DetectionForwarder(listener);

                // While GEOFENCING, sensor loss stops location updates and detection and posts
                // SENSOR_DISABLED, and a later enable restarts both with the stored interval; the
                // state does not change either way.
                sensorMonitor.start(new SensorStateCallback() {
                    @Override
                    public void onSensorStateChanged(boolean isEnabled) {
                        synchronized (lock) {
                            if (state == State.GEOFENCING) {
                                if(!isEnabled){
                                    stopLocationMonitoring();
                                    notifyError(Error.SENSOR_DISABLED, GpsGeofencing.this.listener);
                                } else {
                                    startLocationMonitoring();
                                }
                            }
                        }
                    }
                });

                startLocationMonitoring();
            }
        }
    }

    /**
     * ジオフェンシングを終了します。
     */
    public void stopGeofencing(){
        synchronized (lock){
            // Does nothing outside GEOFENCING, which lets the detector error handlers call it
            // without a state check.
            if(state == State.GEOFENCING){
                sensorMonitor.stop();
                stopLocationMonitoring();

                // Both point stores are emptied, so the next session's first location update adds
                // every nearby point afresh.
                geofenceCalculator.clear();
                gpsDetector.clearPoints();
                state = State.IDLE;
            }
        }
    }

    /**
     * 登録されているLocationの情報をクリアします。
     */
    public void clearCache(){
        // The file is cleared outside the lock; the in-memory points are cleared under it, even
        // while geofencing.
        fileStore.clear();

        synchronized (lock) {
            gpsDetector.clearPoints();
            geofenceCalculator.clear();
        }
    }


    /**
     * ジオフェンシング中の位置情報取得間隔を変更します。
     * @param intervalInMillis 位置情報取得間隔（ミリ秒）
     * @exception IllegalArgumentException intervalInMillisに0以下を指定した場合
     */
    public void changeLocationRequestInterval(long intervalInMillis){
        if(intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis must be positive number.");
        }

        synchronized (lock){
            // locationListener is null until the first startGeofencing; outside GEOFENCING the
            // call is ignored without an error.
            if(state == State.GEOFENCING && locationListener != null) {
                locationRequester.stop();
                // The new interval is not written back to settings, so a restart after the sensor
                // is re-enabled uses the interval from GpsGeofencingSettings again.
                locationRequester.start(intervalInMillis, locationListener);
            }
        }
    }

    //endregion

    //region private methods

    private void notifyError(final Error error, final GeofencingListener<GpsEventInfo> listener){
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void startLocationMonitoring(){
        locationRequester.start(settings.getLocationRequestInterval(), locationListener);
        gpsDetector.startMonitoring(detectionListener);
    }

    /**
     * Stops updates and detection without touching the state or stored points, so
     * startLocationMonitoring can resume them later.
     */
    private void stopLocationMonitoring(){
        locationRequester.stop();
        gpsDetector.stopMonitoring();
    }

    //endregion

    private class LocationUpdateListener implements LocationRequester.Listener{
        @Override
        public void onLocationChanged(Location location) {
            synchronized (lock) {
                if (state == State.GEOFENCING) {
                    // Holds the points near this fix and is modified below.
                    List<GpsPoint> nowInPoints = geofenceCalculator.findNearbyPoints(location.getLatitude(), location.getLongitude());

                    // Diff by equals: with monitored {A, B} and nearby {B, C}, finishTargets
                    // becomes {A} and nowInPoints becomes {C}, so A is removed, C is added and B
                    // stays monitored.
                    List currentTargets = gpsDetector.getMonitoringPoints();
                    List finishTargets = new ArrayList<>(currentTargets);
                    finishTargets.removeAll(nowInPoints);

                    nowInPoints.removeAll(currentTargets);

                    gpsDetector.removePoints(finishTargets);
                    gpsDetector.addPoints(nowInPoints);
                }
            }
        }
    }

    private class DetectionForwarder implements GpsDetectionListener {

        private GeofencingListener<GpsEventInfo> listener;

        private DetectionForwarder(GeofencingListener<GpsEventInfo> listener){
            this.listener = listener;
        }

        @Override
        public void onEnter(EventInfo eventInfo) {
            // Casts each EventInfo to GpsEventInfo before handing it on.
            listener.onEnter((GpsEventInfo)eventInfo);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((GpsEventInfo)eventInfo);
        }

        @Override
        public void onError(GpsDetector.Error error) {
            // PERMISSION_DENIED and LOCATION_NOT_SUPPORTED end the session before calling the
            // listener directly; TOO_MANY_POINTS is reported as INTERNAL_ERROR while geofencing
            // continues; handleUnavailable decides NOT_AVAILABLE.
            switch (error){
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    break;
                case NOT_AVAILABLE:
                    handleUnavailable();
                    break;
                case LOCATION_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    break;
                case TOO_MANY_POINTS:
                    listener.onError(Error.INTERNAL_ERROR);
                    break;
            }
        }

        private void handleUnavailable(){
            // With Play services present and the network provider on, the failure counts as
            // internal and the session ends; with the provider off it is reported as
            // SENSOR_DISABLED and only monitoring stops, leaving the state GEOFENCING so the
            // sensor callback can resume it.
            boolean isServiceAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
            if(isServiceAvailable){
                LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                boolean isProviderEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if(isProviderEnabled){
                    notifyError(Error.INTERNAL_ERROR, listener);
                    stopGeofencing();
                } else {
                    notifyError(Error.SENSOR_DISABLED, listener);
                    stopLocationMonitoring();
                }
            } else {
                // Without Play services, an internal error is posted and the session ends.
                notifyError(Error.INTERNAL_ERROR, listener);
                stopGeofencing();
            }
        }
    }

}
