/*
 * Monitors circular GPS areas through Google Play services geofencing, reports entering and
 * leaving them to a listener on the main thread, and saves each transition to the event store. A
 * detector moves from IDLE to PREPARING in startMonitoring, to MONITORING once the Google API
 * client connects, and back to IDLE in stopMonitoring or after a fatal status. Points may be added
 * at any time, but geofences are registered only while MONITORING, and onConnected registers the
 * whole stored set at once. One lock object guards all state, and a per-instance request id prefix
 * lets events of other detectors be ignored.
 */
package com.zalrotix.api.monitoring.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrotix.core.event.EventRecord;
import com.zalrotix.core.event.EventRecord.ExitReason;
import com.zalrotix.core.event.EventRecord.TransitionType;
import com.zalrotix.core.event.EventStore;
import com.zalrotix.core.util.PermissionChecker;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.GpsPoint;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * GPS 入検知処理を提供する
 */
public final class GpsDetector {

    /**
     * 発生したエラーの種類を表す
     */
    public enum Error {
        /** GPSがサポートされていない */
        LOCATION_NOT_SUPPORTED,
        /** 位置情報取得の権限が許可されていない */
        PERMISSION_DENIED,
        /** このデバイスではGPSが有効でない<br/>デバイス上の設定がオフになっている場合に発生します。 */
        NOT_AVAILABLE,
        /** 監視対象地点の数が上限を超えている */
        TOO_MANY_POINTS,
        /** 既にスキャンが開始されている */
        ALREADY_STARTED
    }

    /**
     * Points the device is currently inside, keyed by geofence request id; an exit is reported
     * only for a key found here, so points never entered produce no exit.
     */
    private Map<String, GpsPoint> activePoints;
    /**
     * Every registered point, monitoring or not; onConnected re-registers this set, and enter
     * events resolve point ids against it.
     */
    private Set<GpsPoint> monitoredPoints;

    private final Object lock;
    private final Context context;
    private MonitorState state;
    private GpsDetectionListener listener;
    /**
     * Instance hashCode plus an underscore, e.g. 12345_; with point id 7 the request id becomes
     * 12345_7.
     */
    private String requestIdPrefix;
    private GoogleApiClient googleClient;
    private GeofenceEventListener geofenceListener;
    private ConnectionHandler connectionHandler;
    private Handler handler;

    /**
     * コンストラクタ
     * @param context Context
     * @throws java.lang.IllegalArgumentException <code>context</code>に<code>null</code>を指定した場合
     */
    public GpsDetector(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        this.context = context;
        monitoredPoints = new HashSet<>();
        activePoints = new HashMap<>();
        lock = new Object();
        state = MonitorState.IDLE;
        // Listener callbacks are posted to the main looper, so they run on the UI thread whichever
        // thread reports the event.
        handler = new Handler(Looper.getMainLooper());
        googleClient = new GoogleApiClient.Builder(this.context).addApi(LocationServices.API).build();
        connectionHandler = new ConnectionHandler();
        // The prefix keeps geofence ids of several detectors sharing the GeofenceManager singleton
        // apart.
        requestIdPrefix = this.hashCode() + "_";
    }

    /**
     * 監視対象のGpsPointを1件追加する。
     * @param point 監視対象とするGpsPointのモデル
     * @throws java.lang.IllegalArgumentException <code>point</code>に<code>null</code>を指定した場合
     */
    public void addPoint(GpsPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }
        synchronized (lock){
            monitoredPoints.add(point);
            // While IDLE or PREPARING the point is only stored; onConnected registers it later.
            if (state == MonitorState.MONITORING) {
                this.addGeofences(point);
            }
        }
    }

    /**
     * 監視対象のGpsPointをリストで複数件追加する。
     * @param points 監視対象とするGpsPointモデルのリスト
     * @throws java.lang.IllegalArgumentException <code>points</code>に<code>null</code>を指定した場合
     */
    public void addPoints(List<GpsPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }
        synchronized (lock) {
            monitoredPoints.addAll(points);
            if (state == MonitorState.MONITORING) {
                // Only the points passed in are sent as new geofences; ones already registered
                // stay as they are.
                this.addGeofences(points.toArray(new GpsPoint[points.size()]));
            }
        }
    }

    /**
     * 監視対象のGpsPointを1件削除する。
     * @param point 監視対象とするGpsPointのモデル
     * @throws java.lang.IllegalArgumentException <code>point</code>に<code>null</code>を指定した場合
     */
    public void removePoint(GpsPoint point) {
        if (point == null) {
            throw new IllegalArgumentException("point must not be null.");
        }
        synchronized (lock) {
            if (monitoredPoints.remove(point)) {
                if (state == MonitorState.MONITORING) {
                    // Geofenceへの登録は監視中のみなので、監視中だったら削除が必要
                    fireExit(requestIdPrefix + point.getId(), true);
                    // The exit is fired before the geofence is removed, so a listener inside the
                    // area still gets an exit, saved with the forced reason.
                    List<String> requestIds = new ArrayList<>();
                    requestIds.add(requestIdPrefix + point.getId());
                    GeofenceManager.getInstance().removeGeofences(requestIds, googleClient);
                }
            }
        }
    }

    /**
     * 監視対象のGpsPointをリストで複数件削除する。
     * @param points 監視対象とするGpsPointモデルのリスト
     * @throws java.lang.IllegalArgumentException <code>points</code>に<code>null</code>を指定した場合
     */
    public void removePoints(List<GpsPoint> points) {
        if (points == null) {
            throw new IllegalArgumentException("points must not be null.");
        }
        synchronized (lock){
            // Each removePoint takes the lock again, which reentrant monitors allow.
            for (GpsPoint point : points) {
                this.removePoint(point);
            }
        }
    }

    /**
     * 登録済みのGpsPointを全て削除する。
     */
    public void clearPoints() {
        synchronized (lock) {
            if(state == MonitorState.IDLE){
                // While IDLE no geofences exist, so clearing the set is enough.
                monitoredPoints.clear();
            }else{
                // A copy is iterated because removePoint removes from monitoredPoints, which would
                // otherwise fail the loop with ConcurrentModificationException.
                this.removePoints(new ArrayList<>(monitoredPoints));
            }
        }
    }

    /**
     * 入検知監視を開始する。
     * @param listener 入検知処理の通知を受け取るリスナ
     * @throws java.lang.IllegalArgumentException <code>listener</code>に<code>null</code>を指定した場合
     */
    public void startMonitoring(GpsDetectionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }
        synchronized (lock) {
            // Checks run in order: already started, fine location permission, network location
            // feature, network provider switched on; the first failure posts its error to the
            // listener argument and leaves the state unchanged.
            if (state != MonitorState.IDLE) {
                this.notifyError(Error.ALREADY_STARTED, listener);
                return;
            }
            if (!PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.notifyError(Error.PERMISSION_DENIED, listener);
                return;
            }
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) {
                this.notifyError(Error.LOCATION_NOT_SUPPORTED, listener);
                return;
            }
            if (!((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                this.notifyError(Error.NOT_AVAILABLE, listener);
                return;
            }
            // Only the connection starts here; onConnected completes the switch to MONITORING, and
            // onConnectionFailed reports NOT_AVAILABLE.
            this.state = MonitorState.PREPARING;
            this.listener = listener;
            this.geofenceListener = new GeofenceEventHandler();
            googleClient.registerConnectionCallbacks(connectionHandler);
            googleClient.registerConnectionFailedListener(connectionHandler);
            googleClient.connect();
        }
    }

    /**
     * 入検知監視を停止する。
     */
    public void stopMonitoring() {
        synchronized (lock) {
            if(state != MonitorState.IDLE){
                if (state == MonitorState.MONITORING) {
                    // Each point still inside gets a forced exit event stamped with the current
                    // time, and those geofences are removed before the listener and client are
                    // released.
                    if (!activePoints.isEmpty()) {
                        GeofenceManager.getInstance().removeGeofences(new ArrayList<>(activePoints.keySet()), googleClient);
                        for (GpsPoint point : activePoints.values()) {
                            GpsEventInfo eventInfo = new GpsEventInfo(point, new Date());
                            dispatchEvent(eventInfo, false, true);
                        }
                        activePoints.clear();
                    }
                    GeofenceManager.getInstance().unregisterListener(googleClient, geofenceListener);
                }
                googleClient.unregisterConnectionCallbacks(connectionHandler);
                googleClient.unregisterConnectionFailedListener(connectionHandler);
                googleClient.disconnect();
                this.state = MonitorState.IDLE;
            }
        }
    }

    /**
     * 登録されているGpsPoint一覧を取得する。
     * <pre>
     *     {@link GpsDetector#addPoint}を用いて追加したGpsPointの一覧のリストが、
     *     このメソッドの戻り値として返されます。
     *     このリストがSDKから直接管理されることはなく、
     *     操作結果がSDKに影響を与えることはありません。
     * </pre>
     * @return 登録された{@link GpsPoint}のリスト
     */
    public List<GpsPoint> getMonitoringPoints() {
        synchronized (lock){
            return new ArrayList<>(monitoredPoints);
        }
    }

    /**
     * 入検知監視中か否か
     * @return 入検知監視中が否か
     */
    public boolean isMonitoring() {
        synchronized (lock) {
            // PREPARING counts as monitoring too, so a second startMonitoring during connection is
            // refused with ALREADY_STARTED.
            return state != MonitorState.IDLE;
        }
    }

    private void notifyError(final Error error, final GpsDetectionListener listener){
        // The error goes to the listener passed in, which from startMonitoring may be a listener
        // not yet stored in the field.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Removing the entry first makes a second exit for the same request id do nothing, e.g. a
     * geofence exit arriving after removePoint already forced one.
     */
    private void fireExit(String requestId, boolean force) {
        GpsPoint point = activePoints.remove(requestId);
        if(point != null){
            GpsEventInfo eventInfo = new GpsEventInfo(point, new Date());
            dispatchEvent(eventInfo, false, force);
        }
    }

    private enum MonitorState {
        IDLE,
        PREPARING,
        MONITORING
    }

    private Geofence toGeofence(GpsPoint point) {
        // Areas never expire and report both enter and exit; the request id is the prefix plus
        // point id that onGeofencingEvent parses back.
        return new Geofence.Builder()
                .setCircularRegion(point.getLatitude(), point.getLongitude(), point.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setRequestId(requestIdPrefix + point.getId())
                .build();
    }

    private void addGeofences(GpsPoint... points) {
        if (points.length == 0) {
            return;
        }
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER asks the service to report an enter at once for areas the device
        // is already inside when they are registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        for (GpsPoint point : points) {
            builder.addGeofence(this.toGeofence(point));
        }
        PendingResult<Status> pendingResult = GeofenceManager.getInstance().addGeofences(builder.build(), googleClient);
        // The status callback sends failures such as too many geofences through handleStatusCode.
        if (pendingResult != null) {
            pendingResult.setResultCallback(new GeofenceStatusHandler());
        }
    }

    private void handleStatusCode(int statusCode) {
        // Codes that end monitoring post the error to the stored listener and then call
        // stopMonitoring; any other code, success included, is ignored.
        switch (statusCode) {
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                // 台数制限
                this.notifyError(Error.TOO_MANY_POINTS, listener);
                stopMonitoring();
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                // システム状態不調系
                this.notifyError(Error.NOT_AVAILABLE, listener);
                stopMonitoring();
                break;
            default:
                // その他
                break;
        }
    }

    private class GeofenceEventHandler implements GeofenceEventListener {

        @Override
        public void onGeofencingEvent(GeofencingEvent geofencingEvent) {
            // Events arriving after stopMonitoring are dropped here.
            synchronized (lock) {
                if (state == MonitorState.IDLE) {
                    return;
                }
                if (geofencingEvent.hasError()) {
                    GpsDetector.this.handleStatusCode(geofencingEvent.getErrorCode());
                } else {
                    // Any transition other than enter is handled as an exit.
                    boolean entered = (geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER);
                    for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                        // Only geofences of this instance are handled; example: prefix 12345_ and
                        // request id 12345_7 give point id 7.
                        if (geofence.getRequestId().startsWith(requestIdPrefix)) {
                            if (entered) {
                                String requestId = geofence.getRequestId();
                                long pointId = Long.valueOf(geofence.getRequestId().substring(requestIdPrefix.length(), requestId.length()));
                                GpsPoint point = findPointById(pointId);
                                // The point may have been removed since registration; then the
                                // enter is ignored and nothing is saved.
                                if (point != null) {
                                    // Stored under its request id so the later exit can find it.
                                    activePoints.put(geofence.getRequestId(), point);
                                    GpsEventInfo eventInfo = new GpsEventInfo(point, new Date());
                                    dispatchEvent(eventInfo, true, false);
                                }
                            } else {
                                fireExit(geofence.getRequestId(), false);
                            }
                        }
                    }
                }
            }
        }
    }

    private GpsPoint findPointById(long pointId) {
        GpsPoint matchPoint = null;
        // Linear search over registered points; returns null when no point has the id.
        for (GpsPoint point : monitoredPoints) {
            if (point.getId() == pointId) {
                matchPoint = point;
                break;
            }
        }
        return matchPoint;
    }

    private class GeofenceStatusHandler implements ResultCallback<Status> {
        @Override
        public void onResult(Status status) {
            // Runs without holding the lock; stopMonitoring takes it when called.
            GpsDetector.this.handleStatusCode(status.getStatusCode());
        }
    }

    /**
     * The listener set at the time of the call runs later on the main thread. The
     * record is saved right away on the calling thread.
     */
    private void dispatchEvent(final GpsEventInfo info, final boolean isEnter, boolean forced) {
        final GpsDetectionListener target = this.listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isEnter) {
                    target.onEnter(info);
                } else {
                    target.onExit(info);
                }
            }
        });
        // The saved record carries the point, client and stored ids; exits also record whether
        // they were forced by stopping or removal, or reported by the geofence service.
        GeoPoint point = info.getPoint();
        EventRecord record = new EventRecord();
        record.setPointId(point.getId());
        record.setClientId(GeofencingSdk.getInstance().getClientId());
        record.setStoredId(EventStore.getInstance(context).getStoredId());
        record.setTimestamp(info.getTimestamp());
        if(isEnter){
            record.setTransitionType(TransitionType.GEOFENCE_ENTER);
        }else{
            record.setTransitionType(TransitionType.GEOFENCE_EXIT);
            record.setExitReason(forced ? ExitReason.MONITRING_EXIT_FORCE : ExitReason.MONITORING_EXIT_NORMAL);
        }
        EventStore.getInstance(context).save(record);
    }

    private class ConnectionHandler implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {


        @Override
        public void onConnected(Bundle bundle) {
            synchronized (lock){
                // A connection completing after stopMonitoring, or a repeated callback, is
                // ignored.
                if(state != MonitorState.PREPARING){
                    return;
                }
                // Registers the event listener, switches to MONITORING, then sends every point
                // stored so far in one request.
                GeofenceManager.getInstance().registerListener(googleClient, geofenceListener);
                state = MonitorState.MONITORING;
                if(!monitoredPoints.isEmpty()){
                    GpsDetector.this.addGeofences(monitoredPoints.toArray(new GpsPoint[monitoredPoints.size()]));
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // A suspended connection is handled like a failure: NOT_AVAILABLE is reported and
            // monitoring stops.
            this.onConnectionFailed(null);
        }

        @Override
        public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
            synchronized (lock){
                // The error goes to the stored listener, then stopMonitoring returns the detector
                // to IDLE and disconnects the client.
                GpsDetector.this.notifyError(Error.NOT_AVAILABLE, GpsDetector.this.listener);
                GpsDetector.this.stopMonitoring();
            }
        }
    }
}
