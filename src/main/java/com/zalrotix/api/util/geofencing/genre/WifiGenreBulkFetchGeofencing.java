/*
 * Runs Wi-Fi based area detection against genres held in a cache file claimed for this class,
 * moving between IDLE, PREPARING and GEOFENCING under one lock. prepare switches to PREPARING and
 * hands the genres to GenrePreparer, whose result puts the state back to IDLE before it reaches
 * the app. startGeofencing loads the Wi-Fi filters from the cache, builds detection settings from
 * them and the scan interval, then starts a sensor monitor and the WifiDetector, whose events
 * WifiDetectionForwarder relays to the app. stopGeofencing undoes this and clears the scan store.
 */
package com.zalrotix.api.util.geofencing.genre;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.core.geofencing.common.SensorStateCallback;
import com.zalrotix.core.geofencing.common.wifi.SensorMonitor;
import com.zalrotix.core.geofencing.common.wifi.WifiFilterLoader;
import com.zalrotix.core.geofencing.common.wifi.WifiScanStore;
import com.zalrotix.api.group.Genre;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.wifi.WifiDetectionListener;
import com.zalrotix.api.monitoring.wifi.WifiDetectionSettings;
import com.zalrotix.api.monitoring.wifi.WifiDetector;
import com.zalrotix.api.monitoring.wifi.WifiEventInfo;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;

import java.util.List;

/**
 * WIFIジャンルバルク取得GEOFENCING機能を用いてエリア判定を行うためのクラス.
 * <p>
 * クラス内部の状態は以下の３つがあります。
 * </p>
 * <ul>
 *     <li>IDLE: ジャンル情報の準備が未実施または完了しているが、
 *          GEOFENCING処理が開始されていない状態</li>
 *     <li>PREPARING: ジャンル情報の準備を実行中の状態</li>
 *     <li>GEOFENCING: GEOFENCING処理実行中の状態</li>
 * </ul>
 *
 * <h2>ユースケース</h2>
 *
 * GEOFENCING処理を行うためには、事前にGEOFENCING範囲であるジャンル情報を
 * {@link #prepare(List, PrepareCallback)} で準備する必要があります。
 * ジャンル情報の準備完了後にGEOFENCING処理の実行（{@link #startGeofencing(WifiGenreBulkFetchGeofencingSettings, GeofencingListener)}）を行います。
 * <ul>
 *     <li>ジャンルのキャッシュをやめたい場合、{@link #clearCache()} を呼び出して、キャッシュをクリアします。</li>
 *     <li>キャッシュが無いとGEOFENCING処理はエリア判定を行えず {@link Error#ILLEGAL_STATE}が返ります。</li>
 * </ul>
 *
 * <h2>使用上の注意</h2>
 * {@link WifiGenreBulkFetchGeofencing}を生成する際に指定するファイル名について:
 * <ul>
 *     <li>ファイル名はアプリ内で一意となるように管理する必要があります。
 *     他の API が使用したファイル名を指定するとIllegalArgumentExceptionが投げられます。</li>
 * </ul>
 */
public final class WifiGenreBulkFetchGeofencing {

    /**
     * Passed to cache.claim; when claim returns false the constructor throws
     * IllegalArgumentException.
     */
    private static final String OWNER_KEY =
            "com.zalrotix.api.util.geofencing.genre.WifiGenreBulkFetchGeofencing";

    /**
     * Guards state and the detection fields. The sensor callback takes it too, and so does
     * stopGeofencing when a detector error calls it.
     */
    private final Object lock;
    private State state;
    /**
     * Bound to the main looper, so every error that is posted runs on the main thread after the
     * calling method has returned.
     */
    private Handler handler;

    private GeofencingListener<WifiEventInfo> listener;

    private GenreCache cache;
    private WifiScanStore scanStore;
    private WifiDetector wifiDetector;
    /**
     * The detection listener and the detection settings are rebuilt on each startGeofencing. The
     * sensor callback reuses them whenever it restarts Wi-Fi detection.
     */
    private WifiDetectionListener detectionListener;
    private WifiDetectionSettings detectionSettings;

    private SensorMonitor sensorMonitor;

    /**
     * インスタンスを作成します.
     *
     * @param context コンテキスト. コンテキストからアプリケーションコンテキストを取得します。
     * @param fileName キャッシュファイル名 (アプリ内で一意のファイル名で指定してください)
     */
    public WifiGenreBulkFetchGeofencing(Context context, String fileName) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }

        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        // The application context, not the caller's context, is what the cache, the detector and
        // the sensor monitor receive.
        Context appContext = context.getApplicationContext();

        cache = new GenreCache(appContext, fileName);

        // The claim is checked before the scan store, detector or sensor monitor are created, so a
        // refused file name leaves none of them behind.
        if (!cache.claim(OWNER_KEY)) {
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        // The scan store wraps the same cache that holds the genres, and the detector is given
        // that scan store.
        scanStore = new WifiScanStore(cache);

        wifiDetector = new WifiDetector(appContext, scanStore);

        state = State.IDLE;

        lock = new Object();

        handler = new Handler(Looper.getMainLooper());

        sensorMonitor = new SensorMonitor(appContext);
    }

    /**
     * 対象ジャンルの情報を準備します.
     * <p>
     * ジャンルを指定しないとGEOFENCING処理が行えないため、
     * 最低でも1つはエリア判定の対象とするジャンルを設定してください。
     * </p>
     * <p>
     * IDLE状態でない場合は{@link Error#ILLEGAL_STATE}を通知します。
     * </p>
     *
     * @param genres ジャンル群。
     * @param callback 結果をアプリに通知するためのコールバック
     */
    public void prepare(List<Genre> genres, final PrepareCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null.");
        }

        synchronized (lock) {
            // Rejects prepare while preparing or geofencing. The error is posted rather than
            // called directly, so the callback receives it on the main thread after prepare
            // returns.
            if (state != State.IDLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }

            // Set inside the lock before GenrePreparer starts, so a second prepare or a
            // startGeofencing arriving meanwhile sees PREPARING.
            state = State.PREPARING;
        }

        // The wrapper puts the state back to IDLE under the lock before forwarding either result.
        // The app can therefore call prepare or startGeofencing again from inside its own
        // callback.
        GenrePreparer.prepare(genres, 2, cache,
                new PrepareCallback() {
                    @Override
                    public void onPrepared() {
                        synchronized (lock) {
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
     * GEOFENCING処理を開始します。
     * <p>
     * このAPIを呼び出す前に{@link #prepare(List, PrepareCallback)}を
     * 呼び出し、最低でも1つのジャンル情報を準備する必要があります.
     * </p>
     * <p>
     * すでにGEOFENCING動作中（{@link Error#ALREADY_STARTED}）の場合や、
     * 準備中またはまだ1つもジャンル情報の準備を行っていない場合（{@link Error#ILLEGAL_STATE}）は、
     * {@link GeofencingListener#onError(Error)}を呼び出します。
     * エラーについては{@link Error}を確認してください。
     * </p>
     *
     * @param settings GEOFENCING処理の設定情報.
     * @param listener 実行結果をアプリに通知するためのリスナー.
     */
    public void startGeofencing(WifiGenreBulkFetchGeofencingSettings settings,
            GeofencingListener<WifiEventInfo> listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        synchronized (lock) {
            // GEOFENCING reports ALREADY_STARTED and PREPARING reports ILLEGAL_STATE, while IDLE
            // falls through to the filter check.
            if (state == State.GEOFENCING) {
                notifyError(Error.ALREADY_STARTED, listener);
                return;
            } else if (state == State.PREPARING) {
                notifyError(Error.ILLEGAL_STATE, listener);
                return;
            }

            // Filters are loaded once per start while the lock is held. An empty list means no
            // genre data is available, so the start is refused with ILLEGAL_STATE.
            List<String> filter = WifiFilterLoader.loadFilters(cache);

            if (filter.isEmpty()) {
                notifyError(Error.ILLEGAL_STATE, listener);
                return;
            }

            // The state changes only after the filter check passes, so a refused start leaves the
            // instance IDLE.
            state = State.GEOFENCING;

            // The scan interval taken from the settings is already at least 2000 ms, because its
            // own builder enforced that.
            detectionSettings = new WifiDetectionSettings
                    .Builder()
                    .setScanInterval(settings.getScanIntervalInMillis())
                    .setFilter(filter)
                    .build();

            this.listener = listener;

            detectionListener = new WifiDetectionForwarder(listener);

            // Sensor monitoring starts first. A sensor callback on another thread blocks on the
            // lock until this block has also started Wi-Fi detection.
            sensorMonitor.startMonitoring(new SensorStateListener());

            startWifiMonitoring();
        }
    }

    /**
     * GEOFENCING処理を停止します.
     * <p>
     * GEOFENCING動作中でない場合は何も行いません。
     * </p>
     */
    public void stopGeofencing() {
        synchronized (lock) {
            if (state == State.GEOFENCING) {
                // Sensor callbacks are stopped, then detection, then scan results are dropped
                // before the return to IDLE. Outside GEOFENCING the call does nothing, so calling
                // stop twice has no further effect.
                sensorMonitor.stopMonitoring();

                stopWifiMonitoring();

                scanStore.clear();

                state = State.IDLE;
            }
        }
    }

    /**
     * キャッシュされているジャンル情報をすべて破棄します.
     * <p>
     * GEOFENCING処理で検出した情報も破棄されます。
     * </p>
     */
    public void clearCache() {
        // Only the scan store is cleared under the lock and the state is not changed. A running
        // session keeps the detection settings built when it started.
        cache.clear();

        synchronized (lock) {
            scanStore.clear();
        }
    }

    /**
     * Both monitoring helpers are called only while the lock is held.
     */
    private void startWifiMonitoring() {
        wifiDetector.startMonitoring(detectionSettings, detectionListener);
    }

    private void stopWifiMonitoring() {
        wifiDetector.stopMonitoring();
    }

    /**
     * Posting means the listener is not invoked from inside the caller's synchronized block.
     */
    private void notifyError(final Error error, final GeofencingListener<WifiEventInfo> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private enum State {
        PREPARING, GEOFENCING, IDLE
    }

    private class SensorStateListener implements SensorStateCallback {

        @Override
        public void onSensorStateChanged(boolean isEnabled) {
            // Sensor changes that arrive while IDLE or PREPARING, or after a stop, are ignored.
            synchronized (lock) {
                // GEOFENCING中でなければ何もしない
                if (state != State.GEOFENCING) {
                    return;
                }

                // The state stays GEOFENCING while the sensor is off. A later enable therefore
                // restarts detection with the same detectionSettings and detectionListener, and
                // the app still has to call stopGeofencing to end the session.
                if (isEnabled) {
                    startWifiMonitoring();
                } else {
                    stopWifiMonitoring();
                    notifyError(Error.SENSOR_DISABLED, listener);
                }
            }
        }
    }

    /**
     * Adapts detector callbacks to the app listener. It keeps the listener it was given at start,
     * while SensorStateListener reports through the outer listener field.
     */
    private class WifiDetectionForwarder implements WifiDetectionListener {

        private GeofencingListener<WifiEventInfo> listener;

        private WifiDetectionForwarder(GeofencingListener<WifiEventInfo> listener) {
            this.listener = listener;
        }

        @Override
        public void onError(WifiDetector.Error error) {
            switch (error) {
                case PERMISSION_DENIED:
                    // Stopping first returns the state to IDLE before the app is told, so the app
                    // can call startGeofencing again from onError. Unlike notifyError, this error
                    // is delivered directly on the detector's calling thread and is not posted.
                    stopGeofencing();

                    listener.onError(Error.PERMISSION_DENIED);
                    break;
                case WIFI_NOT_SUPPORTED:
                    stopGeofencing();

                    listener.onError(Error.NOT_SUPPORTED);
                    break;

                // Any other detector error is not passed on, and detection keeps running.
                default:
                    break;
            }
        }

        @Override
        public void onEnter(EventInfo eventInfo) {
            // The cast requires the detector to report WifiEventInfo; any other EventInfo type
            // would throw ClassCastException.
            listener.onEnter((WifiEventInfo) eventInfo);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((WifiEventInfo) eventInfo);
        }
    }
}
