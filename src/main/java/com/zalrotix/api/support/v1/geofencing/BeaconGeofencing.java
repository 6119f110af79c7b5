/*
 * Wraps a BLE beacon detector in three states (IDLE, PREPARING, GEOFENCING), all guarded by one
 * lock. prepare loads each requested beacon kind into the named file on a worker thread, one kind
 * at a time, and reports the result on the main thread. startGeofencing builds detection settings,
 * starts a sensor watcher and forwards detector events to the caller's listener. The sensor
 * watcher pauses and resumes detection while the state stays GEOFENCING, and stopGeofencing or a
 * fatal detector error returns the object to IDLE. prepare is accepted only in IDLE, and
 * startGeofencing is refused in PREPARING and reports ALREADY_STARTED in GEOFENCING.
 */
package com.zalrotix.api.support.v1.geofencing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrotix.internal.geofencing.ErrorHolder;
import com.zalrotix.internal.geofencing.support.SensorStateCallback;
import com.zalrotix.internal.geofencing.support.ble.BleSource;
import com.zalrotix.internal.geofencing.support.ble.SensorMonitor;
import com.zalrotix.api.group.PointType;
import com.zalrotix.api.monitoring.EventInfo;
import com.zalrotix.api.monitoring.ble.BeaconDetectionListener;
import com.zalrotix.api.monitoring.ble.BeaconDetectionSettings;
import com.zalrotix.api.monitoring.ble.BeaconDetector;
import com.zalrotix.api.monitoring.ble.BeaconEventInfo;
import com.zalrotix.api.util.geofencing.BeaconGeofencingListener;
import com.zalrotix.api.util.geofencing.Error;
import com.zalrotix.api.util.geofencing.GeofencingListener;
import com.zalrotix.api.util.geofencing.genre.PrepareCallback;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 指定したBeaconの登録範囲に対するジオフェンシングの機能を提供するAPIです。
 */
@Deprecated
public final class BeaconGeofencing {

    /**
     * 検知対象の属性：iBeacon
     */
    public static final int TARGET_IBEACON = 1;

    /**
     * 検知対象の属性：Ubiquitous
     */
    public static final int TARGET_UBIQUITOUS = 1 << 1;

    /**
     * このAPIを使用したクラスを一意に識別する為の名前
     */
    private static final String CLASS_NAME = BeaconGeofencing.class.getName();

    /**
     * Equals 3, both target bits; prepare rejects a value that shares no bit with it, so 4 is
     * refused while 5 passes as iBeacon only.
     */
    private static final int TARGET_MASK = TARGET_IBEACON + TARGET_UBIQUITOUS;

    private enum State {PREPARING, GEOFENCING , IDLE}
    /**
     * Read and written only inside synchronized(lock), by the public methods, the prepare worker
     * thread and the sensor callback.
     */
    private State state;

    private BleSource bleSource;
    private BeaconDetector beaconDetector;
    private SensorMonitor sensorMonitor;
    /**
     * Shared with bleSource, which is built on it, and passed to GeofenceTargetPreparer during
     * prepare.
     */
    private FileUsageRegistry fileStore;
    /**
     * Main-looper handler used to post state errors, so a caller on the main thread gets them only
     * after the call has returned.
     */
    private Handler handler;
    private final Object lock;
    private GeofencingListener<BeaconEventInfo> listener;
    /**
     * Kept from the last startGeofencing so the sensor callback can restart detection with the
     * same settings and report SENSOR_DISABLED to the same listener.
     */
    private BeaconDetectionSettings detectionSettings;
    private BeaconDetectionListener detectionListener;

    /**
     * BeaconGeofencingを初期化します。
     *
     * @param context アプリケーションコンテキスト
     * @param fileName ジオフェンス範囲に設定したBeaconを保存するファイル名
     * @exception IllegalArgumentException contextが<code>null</code>の場合、fileNameが空の場合、または、既に異なるAPIで使用しているファイル名の場合
     */
    public BeaconGeofencing(Context context, String fileName){
        if(context == null){
            throw new IllegalArgumentException("context must not be null.");
        }

        if(TextUtils.isEmpty(fileName)){
            throw new IllegalArgumentException("fileName must not be null or empty.");
        }

        // registerOwner is called with this class's name, and a false result aborts construction
        // before any BLE objects are created.
        fileStore = new FileUsageRegistry(context.getApplicationContext(), fileName);
        if(!fileStore.registerOwner(CLASS_NAME)){
            throw new IllegalArgumentException("This file has already been used for the other api.");
        }

        bleSource = new BleSource(fileStore);
        beaconDetector = new BeaconDetector(context, bleSource);
        // Starts in IDLE, so startGeofencing is accepted even if prepare was never called.
        state = State.IDLE;
        lock = new Object();
        handler = new Handler(Looper.getMainLooper());
        sensorMonitor = new SensorMonitor(context);
    };


    /**
     * Beaconの登録範囲の準備をします。
     *
     * @param targetTypes 検知対象のBeaconの属性<br>{@link #TARGET_UBIQUITOUS}や{@link #TARGET_IBEACON}を指定します。複数指定する場合は組み合わせます（例：TARGET_UBIQUITOUS | TARGET_IBEACON）
     * @param callback 登録範囲の準備の結果を通知するコールバック
     * @exception IllegalArgumentException callbackに<code>null</code>を指定した場合、targetTypesの値が無効な場合
     */
    public void prepare(final int targetTypes, final PrepareCallback callback) {
        if((targetTypes & TARGET_MASK) == 0) {
            throw new IllegalArgumentException("All target types are disabled. Select at least one.");
        }

        if(callback == null){
            throw new IllegalArgumentException("callback must not be null.");
        }

        synchronized (lock){
            // Any state but IDLE rejects the call; the error is posted to the main thread instead
            // of thrown, and the state is left as it was.
            if(state != State.IDLE){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ILLEGAL_STATE);
                    }
                });
                return;
            }
            // Claiming PREPARING inside the lock makes a concurrent prepare or startGeofencing see
            // the busy state before the worker thread begins.
            state = State.PREPARING;
        }

        // A separate thread is needed because prepareTarget blocks on a latch until each
        // preparation reports back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // && runs the Ubiquitous step only if the iBeacon step succeeded or was skipped;
                // on failure prepareTarget has already reset the state and posted the error, so
                // nothing more happens here.
                if(prepareTarget(targetTypes, TARGET_IBEACON, PointType.IBEACON, callback) &&
                        prepareTarget(targetTypes, TARGET_UBIQUITOUS, PointType.UBIQUITOUS, callback)){
                    synchronized (lock){
                        // Returned to IDLE before the success callback is posted, so onPrepared
                        // can start geofencing straight away.
                        state = State.IDLE;
                    }

                    notifyPrepared(callback);
                }
            }
        }).start();
    }


    /**
     * スキャン間隔やスキャン対象の属性を設定し、ジオフェンシングを開始します。
     *
     * @param settings スキャン間隔やスキャン対象の属性
     * @param listener ジオフェンシングイベントを受け取るリスナー
     * @exception IllegalArgumentException settingsまたはlistenerに<code>null</code>を指定した場合
     */
    public void startGeofencing(BeaconGeofencingSettings settings, BeaconGeofencingListener listener) {
        if(settings == null){
            throw new IllegalArgumentException("settings must not be null.");
        }

        if(listener == null){
            throw new IllegalArgumentException("listener must not be null.");
        }

        // Both refusals are posted to the given listener on the main thread rather than thrown;
        // only IDLE goes on to start.
        synchronized (lock){
            if(state == State.GEOFENCING) {
                notifyError(Error.ALREADY_STARTED, listener);
            } else if (state == State.PREPARING){
                notifyError(Error.ILLEGAL_STATE, listener);
            } else {
                state = State.GEOFENCING;

                // The scan interval is copied unchanged, while the settings' target bits are
                // translated by toDetectionTargets.
                detectionSettings = new BeaconDetectionSettings.Builder()
                        .setScanInterval(settings.getScanInterval())
                        .setTargetTypes(toDetectionTargets(settings.getTargetTypes()))
                        .build();

                this.listener = listener;
                detectionListener = new DetectionForwarder(listener);
                // The sensor callback takes the same lock and acts only while the state is
                // GEOFENCING.
                sensorMonitor.start(new SensorStateListener());

                beaconDetector.startMonitoring(detectionSettings, detectionListener);
            }
        }
    }

    /**
     * ジオフェンシングを終了します。
     */
    public void stopGeofencing(){
        synchronized (lock) {
            // Outside GEOFENCING the call does nothing, which lets the detector error handler call
            // it without checking the state first.
            if(state == State.GEOFENCING){
                sensorMonitor.stop();
                beaconDetector.stopMonitoring();
                bleSource.clear();
                state = State.IDLE;
            }
        }
    }

    /**
     * 登録されているBeaconの情報をクリアします。
     */
    public void clearCache(){
        // Neither locked nor gated on state, so it also runs while preparing or geofencing.
        fileStore.clear();
    }


    //region static methods

    private static void notifyPrepared(final PrepareCallback callback){
        // A new main-looper Handler is made here because this static method cannot reach the
        // instance handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPrepared();
            }
        });
    }

    private static void notifyPrepareError(final PrepareCallback callback, final Error error){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    //endregion


    //region methods

    private boolean prepareTarget(int targetTypes, final int typeMask, PointType pointType, final PrepareCallback callback){
        // A kind that was not requested is skipped and counts as success, so a request of
        // TARGET_UBIQUITOUS alone goes straight to the Ubiquitous step.
        if((targetTypes & typeMask) != 0){
            // A latch of 1 turns the asynchronous preparer into a blocking call; either callback
            // counts it down once.
            final CountDownLatch latch = new CountDownLatch(1);
            // Carries the error from the callback to this thread; null after the wait means
            // success.
            final ErrorHolder<Error> errorHolder = new ErrorHolder<>();

            GeofenceTargetPreparer.prepare(pointType, fileStore, new PrepareCallback() {
                @Override
                public void onPrepared() {
                    latch.countDown();
                }

                @Override
                public void onError(Error error) {
                    errorHolder.set(error);
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is reported as INTERNAL_ERROR.
                errorHolder.set(Error.INTERNAL_ERROR);
            }

            if(errorHolder.get() != null) {
                synchronized (lock){
                    // The state is reset before the error is posted, so the caller can retry
                    // prepare from onError.
                    state = State.IDLE;
                }

                notifyPrepareError(callback, errorHolder.get());
                return false;
            }
        }

        return true;
    }

    private void notifyError(final Error error, final GeofencingListener<BeaconEventInfo> listener){
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    // BeaconDetectionSettingsに渡す対象フラグへ変換する
    private int toDetectionTargets(int targetTypes){
        // Maps each bit to the detector's flag one by one: targetTypes 3 gives 1|2 = 3, 2 gives 2,
        // and any other bit is dropped.
        int targets = 0;
        if((targetTypes & TARGET_IBEACON) == TARGET_IBEACON){
            targets |= 1;
        }

        if((targetTypes & TARGET_UBIQUITOUS) == TARGET_UBIQUITOUS){
            targets |= 2;
        }

        return targets;
    }

    //endregion


    private class SensorStateListener implements SensorStateCallback {
        @Override
        public void onSensorStateChanged(boolean isEnabled) {
            synchronized (lock) {
                if (state == State.GEOFENCING) {
                    // Re-enabling restarts detection with the saved settings; disabling stops
                    // detection but leaves the state GEOFENCING, so a later enable resumes it.
                    if (isEnabled) {
                        beaconDetector.startMonitoring(detectionSettings, detectionListener);
                    } else {
                        beaconDetector.stopMonitoring();
                        notifyError(Error.SENSOR_DISABLED, listener);
                    }
                }
            }
        }
    }

    /**
     * Casts each EventInfo to BeaconEventInfo before handing it to the caller's listener.
     */
    private class DetectionForwarder implements BeaconDetectionListener{

        private DetectionForwarder(BeaconGeofencingListener listener){
            this.listener = listener;
        }

        private BeaconGeofencingListener listener;

        @Override
        public void onEnter(EventInfo eventInfo) {
            listener.onEnter((BeaconEventInfo)eventInfo);
        }

        @Override
        public void onExit(EventInfo eventInfo) {
            listener.onExit((BeaconEventInfo)eventInfo);
        }

        @Override
        public void onRange(List<BeaconEventInfo> eventInfos) {
            listener.onRange(eventInfos);
        }

        @Override
        public void onError(BeaconDetector.Error error) {
            // Only the two fatal errors are handled: geofencing is stopped first, then the
            // listener is called directly on the detector's calling thread, not posted; other
            // error values are dropped.
            switch (error) {
                case PERMISSION_DENIED:
                    stopGeofencing();
                    listener.onError(Error.PERMISSION_DENIED);
                    break;
                case BLE_NOT_SUPPORTED:
                    stopGeofencing();
                    listener.onError(Error.NOT_SUPPORTED);
                    break;
            }
        }
    }
}
