/*
 * Runs GPS mesh based area detection backed by a cache file claimed for this class, with an
 * IDLE/GEOFENCING state guarded by a lock. startGeofencing records the settings and listener,
 * starts a GPS sensor monitor and calls startMesh, which replaces any ActiveGeofencer with a new
 * one configured from those settings. Each sensor re-enable during GEOFENCING calls startMesh
 * again; a disable triggers nothing here. One EventForwarder passes every geofencer's events to
 * the current listener and turns its onStop into stopGeofencing.
 */
package com.zalrotix.api.util.geofencing.mesh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.core.geofencing.common.MeshEventListener;
import com.zalrotix.core.geofencing.common.SensorStateCallback;
import com.zalrotix.core.geofencing.common.gps.GpsSensorMonitor;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.gps.GpsEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

/**
 * メッシュ判定方式を用いてエリア判定を行うためのクラス.
 *
 * <h2>ライフサイクル</h2>
 * <p>
 * 使用時に生成し、 {@link #startGeofencing(GpsMeshGeofencingSettings, GeofencingListener)}
 * 〜{@link #stopGeofencing()}でエリア判定を行います。
 * </p>
 *
 * <h2>使用上の注意</h2>
 * {@link GpsMeshGeofencing}を生成する際に指定するファイル名について:
 * <ul>
 *     <li>ファイル名はアプリ内で一意となるように管理する必要があります。
 *     他の API が使用したファイル名を指定するとIllegalArgumentExceptionが投げられます。
 *     </li>
 * </ul>
 */
public final class GpsMeshGeofencing {

    /**
     * Passed to cacheStore.claim; a false result makes the constructor throw
     * IllegalArgumentException.
     */
    private static final String OWNER_KEY =
            "com.zalrotix.api.util.geofencing.mesh.GpsMeshGeofencing";

    /**
     * Kept as the application context because each ActiveGeofencer that startMesh builds is given
     * it.
     */
    private final Context context;
    private final Object lock;
    private Handler handler;

    private CacheStore cacheStore;

    private EventForwarder forwarder;

    private GeofencingListener<GpsEventInfo> listener;
    /**
     * Source of the interval and cache limits for each startMesh. changeLocationRequestInterval
     * replaces it with a rebuilt copy.
     */
    private GpsMeshGeofencingSettings settings;
    private GpsSensorMonitor sensorMonitor;

    /**
     * Set only by startMesh and cleared by stopMesh, so it is null whenever a session is not
     * running.
     */
    private ActiveGeofencer activeGeofencer;
    private State state;

    /**
     * GPSエリア判定APIのインスタンスを生成します.
     *
     * @param context コンテキスト. コンテキストからアプリケーションコンテキストを取得します。
     * @param fileName キャッシュファイル名 (アプリ内で一意のファイル名で指定してください)
     */
    public GpsMeshGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        this.context = context.getApplicationContext();

        cacheStore = new CacheStore(this.context, fileName);

        if (!cacheStore.claim(OWNER_KEY)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        lock = new Object();

        state = State.IDLE;

        handler = new Handler(Looper.getMainLooper());

        sensorMonitor = new GpsSensorMonitor(this.context);

        // This single forwarder, made once in the constructor, is handed to every geofencer this
        // instance creates.
        forwarder = new EventForwarder();
    }

    /**
     * GPSメッシュ判定でエリアに対する侵入/退出の判定を開始します.
     * <p>
     * すでにこのインスタンスが GEOFENCING 処理を行っているときは処理を開始せず、
     * 代わりに{@link Error#ALREADY_STARTED}で GeofencingListener#onError() を呼び出します。
     * </p>
     *
     * @param settings GEOFENCING処理の設定情報.
     *                 測位間隔やキャッシュ制御などの情報を含みます.
     * @param listener 実行結果をアプリに通知するためのリスナー.
     */
    public void startGeofencing(GpsMeshGeofencingSettings settings,
            final GeofencingListener<GpsEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {
            // Any state other than IDLE means a session is running. The error is posted to the
            // main looper and the running session is left as it is.
            if (state != State.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(Error.ALREADY_STARTED);
                    }
                });
                return;
            }

            // Listener, state and settings are all stored before startMesh runs, because startMesh
            // reads settings.
            this.listener = listener;
            state = State.GEOFENCING;

            this.settings = settings;

            // Only an enable is handled, and only while still GEOFENCING, by rebuilding the
            // geofencer. A disable leaves the current geofencer in place.
            sensorMonitor.startMonitoring(new SensorStateCallback() {
                @Override
                public void onSensorStateChanged(boolean isEnabled) {
                    if (isEnabled) {
                        synchronized (lock) {
                            if (state == State.GEOFENCING) {
                                startMesh();
                            }
                        }
                    }
                }
            });

            startMesh();
        }
    }

    /**
     * GEOFENCING処理を停止します。
     * <p>
     * GEOFENCING動作中でない場合は何も行いません。
     * </p>
     */
    public void stopGeofencing() {
        synchronized (lock) {
            // Returning early on IDLE keeps stopMesh from being called when no geofencer exists.
            if (state == State.IDLE) {
                return;
            }

            sensorMonitor.stopMonitoring();

            stopMesh();

            state = State.IDLE;
        }
    }

    /**
     * キャッシュされている情報をすべて破棄します.
     * <p>
     * GEOFENCING動作中は、動作中の判定処理が持つキャッシュを破棄します。
     * </p>
     */
    public void clearCache() {
        synchronized (lock) {

            // GEOFENCING中は動作中の判定処理側でクリアする
            if (state == State.IDLE) {
                // While IDLE there is no geofencer, so the store is cleared directly. During a
                // session the running geofencer is asked to clear instead.
                cacheStore.clear();
            } else if (activeGeofencer != null) {
                activeGeofencer.clear();
            }
        }
    }

    /**
     * 地点へ侵入，退出を判定する際の測位間隔(ms)を変更します.
     * <p>
     * GEOFENCING中に位置情報取得時のintervalを変更できます。
     * GEOFENCING動作中でない場合は何も行いません。
     * </p>
     * <p>
     * なお、{@link GpsMeshGeofencingSettings.Builder#setMaxCacheCount(int)},
     * {@link GpsMeshGeofencingSettings.Builder#setCacheExpirationDuration(long)} の値は変更されず、
     * 前回の設定を引きつぎます。
     * </p>
     *
     * @param intervalInMillis 測位間隔(ms). 0より大きい値を設定してください。
     */
    public void changeLocationRequestInterval(long intervalInMillis) {
        synchronized (lock) {
            if (state == State.IDLE) {
                return;
            }

            if (activeGeofencer == null) {
                return;
            }

            // The builder validates the new interval before settings is reassigned, so a value of
            // 0 or less throws and keeps the old settings. The cache values are copied: with the
            // defaults, 30000 gives an interval of 30000, an expiration of 259200000 and a max
            // count of 0.
            settings = new GpsMeshGeofencingSettings
                    .Builder()
                    .setLocationRequestInterval(intervalInMillis)
                    .setCacheExpirationDuration(settings.getCacheExpirationDurationInMillis())
                    .setMaxCacheCount(settings.getMaxCacheCount())
                    .build();

            // The running geofencer is paused and given the new interval rather than rebuilt.
            // Because settings now holds the new interval, a later startMesh, such as after a
            // sensor re-enable, also uses it.
            activeGeofencer.pause();
            activeGeofencer.setInterval(settings.getLocationRequestIntervalInMillis());
        }
    }

    private void startMesh() {
        LocationCache.Options params = new LocationCache.Options();

        // A max count of 0 is passed through unchanged; the settings class treats 0 as unlimited.
        params.setMaxCount(settings.getMaxCacheCount());
        params.setExpirationDuration(settings.getCacheExpirationDurationInMillis());

        // A new geofencer is built on every call, including each sensor re-enable, and the one it
        // replaces is stopped first.
        if (activeGeofencer != null) {
            activeGeofencer.stop();
        }
        activeGeofencer = new ActiveGeofencer(context, cacheStore);
        activeGeofencer.setListener(forwarder);
        activeGeofencer.start(params, settings.getLocationRequestIntervalInMillis());
    }

    private void stopMesh() {
        activeGeofencer.stop();
        activeGeofencer = null;
    }

    private enum State {
        IDLE, GEOFENCING
    }

    private class EventForwarder implements MeshEventListener {
        @Override
        public void onEnter(EventInfo eventInfo) {
            // The cast requires GpsEventInfo; any other EventInfo type would throw
            // ClassCastException.
            dispatchEnter((GpsEventInfo) eventInfo);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            dispatchExit((GpsEventInfo) eventInfo);
        }

        @Override
        public void onError(Error error) {
            // Errors from the geofencer go straight to the listener on the calling thread, not
            // through the main-thread handler.
            listener.onError(error);
        }

        @Override
        public void onStop() {
            // A geofencer that stops itself ends the whole session, sensor monitor included,
            // through the same locked path the app's stopGeofencing uses.
            stopGeofencing();
        }

        public void dispatchEnter(GpsEventInfo eventInfo) {
            // listener is the outer field, so events reach whichever listener the latest
            // startGeofencing stored.
            listener.onEnter(eventInfo);
        }

        public void dispatchExit(GpsEventInfo eventInfo) {
            listener.onExit(eventInfo);
        }
    }
}
