/*
 * Runs repeated BLE scan cycles and turns their results into enter, exit and range callbacks for
 * points that a PointAdapter supplies. startMonitoring builds a MonitoringSession whose alarm
 * broadcasts alternate between a one-second scan window and a wait of the configured interval;
 * each finished scan is copied and posted to a private HandlerThread, where ScanTask groups
 * readings by beacon, asks the adapter for matching points and updates a PointState per point.
 * Listener callbacks are posted to the main looper, while each enter or exit is also saved as an
 * EventRecord on the thread that produced it. The detector lock guards the IDLE/MONITORING state
 * and the current session; the session's own lock guards its running flag, and pointStates is
 * locked separately.
 */
package com.zalrotix.api.monitoring.ble;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.WorkerThread;

import com.zalrotix.internal.ble.BeaconKey;
import com.zalrotix.internal.ble.BeaconParserSet;
import com.zalrotix.internal.ble.BleScanResult;
import com.zalrotix.internal.ble.BleScanner;
import com.zalrotix.internal.ble.BleScannerFactory;
import com.zalrotix.internal.ble.IBeaconKey;
import com.zalrotix.internal.ble.ScanListener;
import com.zalrotix.internal.ble.TrackRKey;
import com.zalrotix.internal.ble.UbiquitousKey;
import com.zalrotix.internal.ble.parser.IBeaconParser;
import com.zalrotix.internal.ble.parser.TrackRParser;
import com.zalrotix.internal.ble.parser.UbiquitousParser;
import com.zalrotix.internal.event.EventRecord;
import com.zalrotix.internal.event.EventStore;
import com.zalrotix.internal.state.PointState;
import com.zalrotix.internal.util.PermissionChecker;
import com.zalrotix.internal.util.alarm.AlarmTimer;
import com.zalrotix.internal.util.alarm.AlarmTimers;
import com.zalrotix.internal.util.tracking.TaskTracker;
import com.zalrotix.api.BeaconPoint;
import com.zalrotix.api.GeoPoint;
import com.zalrotix.api.GeofencingSdk;
import com.zalrotix.api.IBeaconPoint;
import com.zalrotix.api.TrackRPoint;
import com.zalrotix.api.UbiquitousPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * BLE ビーコンをスキャンし、{@link BeaconPoint} への出入りを監視するクラスです。
 */
public final class BeaconDetector {
    /**
     * モニタリング開始時のエラーの種類です。
     */
    public enum Error {
        /**
         * すでにモニタリングが開始されている場合。
         * 一つのインスタンスにつき、一つのモニタリングのみ許可されています。
         */
        ALREADY_STARTED,

        /**
         * 必要なパーミッションを満たされていない場合。
         */
        PERMISSION_DENIED,

        /**
         * 端末が BLE に対応していない場合。
         */
        BLE_NOT_SUPPORTED
    }

    /**
     * MONITORING exactly when session is non-null; both change together under lock.
     */
    private enum DetectionState {
        IDLE, MONITORING
    }

    /**
     * Broadcast actions for the end of a scan window and the end of the wait between scans; both
     * go to the session's ScanReceiver.
     */
    private static final String SCAN_ACTION = "com.zalrotix.api.BLE_SCAN";
    private static final String SCAN_INTERVAL_ACTION = "com.zalrotix.api.BLE_SCAN_INTERVAL";
    /**
     * Extra carrying the session token, so a receiver ignores alarms scheduled by an earlier
     * session.
     */
    private static final String TOKEN_EXTRA = "token";

    /**
     * Length of each scan window: the scanner runs for 1000 ms before the scan alarm stops it.
     */
    private static final int SCAN_DURATION_MILLIS = 1 * 1000;

    /**
     * Request code shared by both PendingIntents; they stay distinct because their intents have
     * different actions.
     */
    private static final int REQUEST_CODE = 1 << 30;

    private DetectionState state;
    /**
     * Guards state and session; stopMonitoring and excludePoint take it before the session's lock
     * or pointStates, so that is the nesting order to keep.
     */
    private final Object lock;

    private final Context context;
    private final Handler handler;

    /**
     * Current session, or null while IDLE.
     */
    private MonitoringSession session;

    private final PointAdapter pointAdapter;
    /**
     * {@link BeaconDetector} インスタンスを生成します。
     *
     * @param context                {@link Context} インスタンス
     * @param pointAdapter           {@link PointAdapter} インスタンス
     */
    public BeaconDetector(Context context, PointAdapter pointAdapter) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null.");
        }
        if (pointAdapter == null) {
            throw new IllegalArgumentException("adapter must not be null.");
        }

        this.context = context;
        this.pointAdapter = pointAdapter;
        // Callbacks and error reports are posted here, so they run on the main thread whichever
        // thread calls into the detector.
        this.handler = new Handler(Looper.getMainLooper());
        // Binds the adapter back to this detector so excludeMonitoredPoint can reach it; attaching
        // the same adapter to another detector rebinds it there.
        pointAdapter.attach(this);

        this.state = DetectionState.IDLE;
        this.lock = new Object();
    }

    /**
     * モニタリングを開始します。
     *
     * @param settings {@link BeaconDetectionSettings}
     * @param listener {@link BeaconDetectionListener}
     */
    public void startMonitoring(BeaconDetectionSettings settings, final BeaconDetectionListener listener) {
        if (settings == null) {
            throw new IllegalArgumentException("settings must not be null.");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null.");
        }

        // Failures are reported through the listener, posted to the main thread, instead of
        // thrown; only null arguments throw.
        final Error error = checkPreconditions();
        if (error != null) {
            postError(listener, error);
            return;
        }

        // The state is checked again under the lock because another thread may have started
        // monitoring after checkPreconditions released it.
        synchronized (lock) {
            if (state == DetectionState.MONITORING) {
                postError(listener, Error.ALREADY_STARTED);
                return;
            }
            state = DetectionState.MONITORING;
            // The session is created and started while the lock is held, so stopMonitoring cannot
            // see MONITORING with a half-built session.
            session = new MonitoringSession(settings, listener);
            session.start();
        }
    }

    /**
     * モニタリングを停止します。
     */
    public void stopMonitoring() {
        synchronized (lock) {
            if (state == DetectionState.MONITORING) {
                // stop() delivers forced exits for points still entered or entering before the
                // session is dropped; calling stopMonitoring while IDLE does nothing.
                session.stop();
                session = null;

                state = DetectionState.IDLE;
            }
        }
    }

    public boolean isMonitoring() {
        synchronized (lock) {
            return state == DetectionState.MONITORING;
        }
    }

    /**
     * Reached through PointAdapter.excludeMonitoredPoint from any thread; does nothing while IDLE
     * or when the point has no state yet.
     */
    void excludePoint(BeaconPoint point) {
        boolean shouldDispatchExit = false;

        synchronized (lock) {
            if (state == DetectionState.MONITORING) {
                // Removing the state here means the next ScanTask treats the point as new if the
                // adapter returns it again.
                synchronized (session.pointStates) {
                    PointState pointState = session.pointStates.remove(point);
                    shouldDispatchExit = (pointState != null) &&
                            (pointState.getStatus() == PointState.Status.ENTERING ||
                                    pointState.getStatus() == PointState.Status.ENTER);
                }

                // forced is true so the exit is delivered even if the session stops before the
                // posted callback runs; with no beacon, the event info carries the createEventInfo
                // defaults.
                if (shouldDispatchExit) {
                    session.dispatchEvent(createEventInfo(point, null), false, true);
                }
            }
        }
    }

    /**
     * Posts rather than calls, so onError runs on the main thread and never inside the
     * startMonitoring call itself.
     */
    private void postError(final BeaconDetectionListener listener, final Error error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Returns the first failing check, in order: BLE support, Bluetooth permissions, location
     * permission, then whether monitoring is already running; null means all passed.
     */
    private Error checkPreconditions() {
        // Below API level 18 the platform has no BLE APIs, so the feature lookup is skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ||
                !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return Error.BLE_NOT_SUPPORTED;
        }

        if (!PermissionChecker.isGranted(context, Manifest.permission.BLUETOOTH) ||
                !PermissionChecker.isGranted(context, Manifest.permission.BLUETOOTH_ADMIN)) {
            return Error.PERMISSION_DENIED;
        }

        // Fine location is checked only from API 23 on, where runtime permissions apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionChecker.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return Error.PERMISSION_DENIED;
            }
        }

        synchronized (lock) {
            if (state == DetectionState.MONITORING) {
                return Error.ALREADY_STARTED;
            }
        }

        return null;
    }

    /**
     * Receives both alarm broadcasts and drives the scan cycle; its work runs under the session
     * lock so it cannot interleave with stop().
     */
    private static class ScanReceiver extends BroadcastReceiver {
        private MonitoringSession session;

        public ScanReceiver(MonitoringSession session) {
            this.session = session;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (session.lock) {
                // After stop() no new scan or wait is scheduled, which ends the cycle.
                if (!session.running) {
                    return;
                }

                // Alarms from a previous session carry another token and are dropped; a missing
                // token also fails the check below.
                String token = intent.getStringExtra(TOKEN_EXTRA);
                if (!session.token.equals(token)) {
                    return;
                }

                switch (intent.getAction()) {
                    case SCAN_ACTION:
                        // The scanner is stopped before the results are copied for processing.
                        session.bleScanner.stopScan();

                        final List<BleScanResult> results;
                        // Copied under the list's lock so the collector cannot add to it while it
                        // is read.
                        synchronized (session.scanResults) {
                            results = new ArrayList<>(session.scanResults);
                        }

                        // Processing is posted to the scan thread so parsing and the adapter's
                        // getPoints run off the receiver; the task gets its own copy because the
                        // next scheduleScan clears scanResults.
                        session.scanHandler.post(new ScanTask(results, session));

                        // Arms the wait alarm; its SCAN_INTERVAL_ACTION broadcast starts the next
                        // scan window.
                        session.scanIntervalTimer.schedule(session.scanIntervalIntent);

                        // end the tracking begun in scheduleScan()
                        session.eventLogger.end();
                        break;

                    case SCAN_INTERVAL_ACTION:
                        session.scheduleScan();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Scanner callback that appends each result to the session's list under that list's lock.
     */
    private static class ScanResultCollector implements ScanListener {
        private MonitoringSession session;

        public ScanResultCollector(MonitoringSession session) {
            this.session = session;
        }

        @Override
        public void onScanResult(BleScanResult result) {
            synchronized (session.scanResults) {
                session.scanResults.add(result);
            }
        }

        @Override
        public void onScanEnd() {
            // nothing to do here
        }
    }

    /**
     * One processing pass over a finished scan's copied results, run on the session's scan thread;
     * it turns readings into Beacons, asks the adapter for points and updates each point's state.
     */
    private static class ScanTask implements Runnable {
        private List<BleScanResult> scannedResults;
        private MonitoringSession session;

        private ScanTask(List<BleScanResult> scannedResults, MonitoringSession session) {
            this.scannedResults = scannedResults;
            this.session = session;

            // begin tracking time of this task
            session.eventLogger.begin();
        }

        /**
         * Unboxes the per-beacon RSSI list into the array that Beacon stores, keeping arrival
         * order.
         */
        private int[] toIntArray(List<Integer> intList) {
            int[] intArray = new int[intList.size()];

            int i = 0;
            for (int value : intList) {
                intArray[i] = value;
                i++;
            }
            return intArray;
        }

        @Override
        public void run() {
            // Skips the pass when the session stopped after this task was posted.
            synchronized (session.lock) {
                if (!session.running) {
                    return;
                }
            }

            try {
                // Groups the raw results by parsed key, so repeated advertisements of one beacon
                // become one RSSI list; results no enabled parser recognises give null and are
                // skipped. For example three packets from one iBeacon at -70, -65, -72 become one
                // entry holding [-70, -65, -72].
                Map<BeaconKey, List<Integer>> beaconRespMap = new HashMap<>();
                for (BleScanResult res : scannedResults) {
                    BeaconKey key = session.scanFilters.parse(res);
                    if (key == null) {
                        continue;
                    }

                    List<Integer> rssis = beaconRespMap.get(key);
                    if (rssis == null) {
                        rssis = new ArrayList<>();
                        beaconRespMap.put(key, rssis);
                    }

                    rssis.add(res.getRssi());
                }

                List<Beacon> scannedBeacons = new ArrayList<>();
                for (Map.Entry<BeaconKey, List<Integer>> entry : beaconRespMap.entrySet()) {
                    Beacon b;

                    BeaconKey key = entry.getKey();
                    List<Integer> rssis = entry.getValue();

                    // Builds the public Beacon type matching the key's class; a key of any other
                    // class is dropped.
                    if (key instanceof IBeaconKey) {
                        IBeaconKey iKey = (IBeaconKey) key;
                        b = new IBeacon(toIntArray(rssis), iKey.getUuid(), iKey.getMajor(), iKey.getMinor(), iKey.getTxPower());
                    } else if (key instanceof UbiquitousKey) {
                        UbiquitousKey uKey = (UbiquitousKey) key;
                        b = new Ubiquitous(toIntArray(rssis), uKey.getUcode(), uKey.getSendPower(), uKey.getSendInterval(), uKey.getSendCount(), uKey.isLowBattery(), uKey.getVersion());
                    } else if (key instanceof TrackRKey) {
                        TrackRKey tKey = (TrackRKey) key;
                        b = new TrackR(toIntArray(rssis), tKey.getId(), tKey.getTxPower());
                    } else {
                        continue;
                    }

                    scannedBeacons.add(b);
                }

                // The adapter receives a copy of the list, so changes it makes to that list do not
                // affect matching below; a null answer counts as no points.
                List<BeaconPoint> points = session.pointAdapter.getPoints(new ArrayList<>(scannedBeacons));
                List<BeaconPoint> includedPoints = points == null ?
                        new ArrayList<BeaconPoint>() : new ArrayList<>(points);

                synchronized (session.pointStates) {
                    List<BeaconEventInfo> rangedEventInfos = new ArrayList<>();

                    // Every point the adapter returns must match a scanned beacon of its own type;
                    // otherwise the pass ends with an exception after the finally block runs, and
                    // later points and the exit handling below are skipped for this scan.
                    for (BeaconPoint point : includedPoints) {
                        Beacon beacon = findMatchingBeacon(point, scannedBeacons);

                        if (beacon == null) {
                            throw new IllegalArgumentException(
                                    "This point is not included in scanned data. point id = " +
                                            point.getId());
                        }

                        PointState pointState = session.pointStates.get(point);
                        if (pointState == null) {
                            // New points start with an enter threshold of 1 and the session's
                            // sample count, shared by every point.
                            pointState = new PointState(session.enterThreshold, session.sampleCount);
                            session.pointStates.put(point, pointState);
                        }

                        pointState.onFound();

                        // The status after onFound() and before commit() picks the callback: ENTER
                        // dispatches onEnter with this scan's beacon, ENTERING adds the point to
                        // the batch sent through onRange, any other status sends nothing.
                        if (pointState.getStatus() == PointState.Status.ENTER) {
                            session.dispatchEvent(createEventInfo(point, beacon), true, false);
                        } else if (pointState.getStatus() == PointState.Status.ENTERING) {
                            rangedEventInfos.add(createEventInfo(point, beacon));
                        }

                        pointState.commit();
                    }

                    // Points collected here are removed after the loop, since removing inside the
                    // HashMap's entrySet iteration would throw ConcurrentModificationException.
                    List<BeaconPoint> pointsLeft = new ArrayList<>();
                    for (Map.Entry<BeaconPoint, PointState> entry :
                            session.pointStates.entrySet()) {
                        BeaconPoint point = entry.getKey();
                        // Tracked points the adapter returned this time were already handled
                        // above.
                        if (includedPoints.contains(point)) {
                            continue;
                        }

                        PointState pointState = entry.getValue();
                        Beacon beacon = findMatchingBeacon(point, scannedBeacons);
                        // Not seen in this scan: after onMissed(), an EXIT status sends a normal
                        // exit and drops the point's state; any other status keeps it for later
                        // scans.
                        if (beacon == null) {
                            pointState.onMissed();

                            if (pointState.getStatus() == PointState.Status.EXIT) {
                                session.dispatchEvent(createEventInfo(point, null), false, false);

                                pointsLeft.add(point);
                            }

                            pointState.commit();
                        } else {
                            // the beacon was scanned but the adapter no longer returns this point
                            if (pointState.getStatus() == PointState.Status.ENTER ||
                                    pointState.getStatus() == PointState.Status.ENTERING) {
                                session.dispatchEvent(createEventInfo(point, null), false, true);
                            }

                            // The state is dropped even when no exit is sent, so a point the
                            // adapter returns again starts fresh.
                            pointsLeft.add(point);
                        }
                    }

                    for (BeaconPoint point : pointsLeft) {
                        session.pointStates.remove(point);
                    }

                    // Posted after this pass's enter and exit events, so on the main thread
                    // onRange follows them; nothing is posted when the batch is empty.
                    session.dispatchRange(rangedEventInfos);
                }
            } finally {
                // end tracking time of this task
                session.eventLogger.end();
            }
        }

        /**
         * Returns the first beacon of the point's own type with the same identity: iBeacons by
         * UUID, major and minor, Ubiquitous by ucode, TrackR by id; null if none matches. Pairing
         * by type is what lets createEventInfo cast the beacon to the point's type.
         */
        private Beacon findMatchingBeacon(BeaconPoint point, List<Beacon> beacons) {
            for (Beacon b : beacons) {
                if (b instanceof IBeacon && point instanceof IBeaconPoint) {
                    IBeacon ib = (IBeacon) b;
                    IBeaconPoint ibp = (IBeaconPoint) point;
                    if (ib.getUuid().equals(ibp.getUuid()) &&
                            ib.getMajor() == ibp.getMajor() &&
                            ib.getMinor() == ibp.getMinor()) {
                        return ib;
                    }
                } else if (b instanceof Ubiquitous && point instanceof UbiquitousPoint) {
                    Ubiquitous u = (Ubiquitous) b;
                    UbiquitousPoint up = (UbiquitousPoint) point;
                    if (u.getUcode().equals(up.getUcode())) {
                        return u;
                    }
                } else if (b instanceof TrackR && point instanceof TrackRPoint) {
                    TrackR t = (TrackR) b;
                    TrackRPoint tp = (TrackRPoint) point;

                    if (t.getId().equals(tp.getTrackRId())) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    /**
     * State of one start/stop cycle; each startMonitoring builds a new instance with its own
     * token, scan thread and point map.
     */
    private class MonitoringSession {
        /**
         * Read and written only under lock; false makes pending receiver broadcasts, scan tasks
         * and unforced callbacks do nothing.
         */
        private boolean running;

        /**
         * Random per session, put into every alarm intent and checked in ScanReceiver.
         */
        private String token;

        private int enterThreshold;
        private int sampleCount;

        /**
         * Filled by ScanResultCollector, copied by ScanReceiver and cleared at the start of each
         * window.
         */
        private final List<BleScanResult> scanResults;

        private BeaconDetectionSettings settings;

        private BeaconDetectionListener listener;
        private Handler mainHandler;

        private TaskTracker eventLogger;

        /**
         * Guards running; separate from the detector lock.
         */
        private final Object lock;

        private PointAdapter pointAdapter;
        /**
         * Per-point state keyed by BeaconPoint, so points need consistent equals and hashCode;
         * accessed only while holding the map's own monitor.
         */
        private final Map<BeaconPoint, PointState> pointStates;

        private HandlerThread scanThread;
        private Handler scanHandler;

        private AlarmTimer scanTimer;
        private AlarmTimer scanIntervalTimer;

        private PendingIntent scanIntent;
        private PendingIntent scanIntervalIntent;

        private ScanReceiver scanReceiver;
        private ScanListener resultCollector;
        private BeaconParserSet scanFilters;
        private BleScanner bleScanner;

        private MonitoringSession(BeaconDetectionSettings settings, BeaconDetectionListener listener) {
            this.listener = listener;
            // With the default 1500 ms interval this is 10.
            this.sampleCount = getSampleCountForInterval(settings.getScanInterval());
            this.settings = settings;
            this.scanResults = new ArrayList<>();
            this.enterThreshold = 1;
            this.lock = new Object();
            this.pointAdapter = BeaconDetector.this.pointAdapter;
            this.pointStates = new HashMap<>();
            this.mainHandler = BeaconDetector.this.handler;
            this.eventLogger = new TaskTracker(context, BeaconDetector.this.toString());
        }

        /**
         * Order matters: running is set and the receiver registered before scheduleScan() starts
         * the first window, so its first alarm is accepted.
         */
        private void start() {
            synchronized (lock) {
                running = true;
            }

            scanReceiver = new ScanReceiver(this);

            {
                IntentFilter filter = new IntentFilter();
                filter.addAction(SCAN_INTERVAL_ACTION);
                filter.addAction(SCAN_ACTION);
                context.registerReceiver(scanReceiver, filter);
            }

            {
                // One timer for the fixed scan window and one for the configured wait.
                scanTimer = AlarmTimers.create(context, SCAN_DURATION_MILLIS);
                scanIntervalTimer = AlarmTimers.create(context, settings.getScanInterval());
            }

            bleScanner = BleScannerFactory.create(context);
            resultCollector = new ScanResultCollector(this);

            // The token must exist before createIntent() is called, because each intent copies it.
            token = UUID.randomUUID().toString();
            // FLAG_CANCEL_CURRENT cancels any matching PendingIntent left from an earlier session
            // before creating this one.
            scanIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, createIntent(SCAN_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
            scanIntervalIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, createIntent(SCAN_INTERVAL_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);

            // A dedicated looper thread per session runs the ScanTasks; stop() quits it.
            scanThread = new HandlerThread(UUID.randomUUID().toString());
            scanThread.start();
            scanHandler = new Handler(scanThread.getLooper());

            // Only parsers for kinds enabled in the mask are added, so other advertisements parse
            // to null and are ignored.
            scanFilters = new BeaconParserSet();
            if ((settings.getTargetTypes() & BeaconDetectionSettings.TARGET_IBEACON) == BeaconDetectionSettings.TARGET_IBEACON) {
                scanFilters.add(new IBeaconParser());
            }
            if ((settings.getTargetTypes() & BeaconDetectionSettings.TARGET_UBIQUITOUS) == BeaconDetectionSettings.TARGET_UBIQUITOUS) {
                scanFilters.add(new UbiquitousParser());
            }
            if ((settings.getTargetTypes() & BeaconDetectionSettings.TARGET_TRACKR) == BeaconDetectionSettings.TARGET_TRACKR) {
                scanFilters.add(new TrackRParser());
            }

            scheduleScan();
        }

        /**
         * Sets running to false first so receivers and tasks bail out, then sends forced exits,
         * then releases the thread, receiver and timers.
         */
        private void stop() {
            synchronized (lock) {
                bleScanner.stopScan();
                running = false;
            }

            synchronized (pointStates) {
                for (Map.Entry<BeaconPoint, PointState> entry :
                        pointStates.entrySet()) {
                    if (entry.getValue().getStatus() == PointState.Status.ENTER ||
                            entry.getValue().getStatus() == PointState.Status.ENTERING) {

                        // forced is true so these exits are still delivered although running is
                        // already false.
                        dispatchEvent(createEventInfo(entry.getKey(), null), false, true);
                    }
                }
                pointStates.clear();
            }

            // quit() drops ScanTasks not yet started; unforced callbacks from a task already
            // running are discarded on the main thread because running is false.
            scanThread.quit();

            context.unregisterReceiver(scanReceiver);

            scanIntervalTimer.cancel(scanIntervalIntent);
            scanIntervalTimer.release();

            scanTimer.cancel(scanIntent);
            scanTimer.release();

            eventLogger.close();
        }

        /**
         * Called once from start() and then by ScanReceiver on every interval alarm.
         */
        private void scheduleScan() {
            // begin tracking scan
            eventLogger.begin();

            // Clearing before startScan keeps the previous window's results out of this one.
            scanResults.clear();
            bleScanner.startScan(resultCollector);

            // the scan is stopped when the SCAN_DURATION_MILLIS timer fires
            scanTimer.schedule(scanIntent);
        }

        /**
         * setPackage limits delivery to this app, and the token extra ties the intent to this
         * session.
         */
        private Intent createIntent(String action) {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            intent.putExtra(TOKEN_EXTRA, token);
            return intent;
        }

        /**
         * entered picks onEnter or onExit; forced exits run even after stop(). The callback is
         * posted to the main thread, while the EventRecord is built and saved right away on the
         * calling thread, so a record is saved even when the callback is later discarded.
         */
        private void dispatchEvent(final BeaconEventInfo info, final boolean entered, final boolean forced) {
            eventLogger.begin();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (MonitoringSession.this.lock) {
                        // Unforced events that reach the main thread after stop() are discarded.
                        if (!running && !forced) {
                            return;
                        }
                    }

                    if (entered) {
                        listener.onEnter(info);
                    } else {
                        listener.onExit(info);
                    }

                    eventLogger.end();
                }
            });

            // Event log process
            GeoPoint point = info.getPoint();
            EventRecord record = new EventRecord();
            record.setPointId(point.getId());
            record.setClientId(GeofencingSdk.getInstance().getClientId());
            record.setDeviceId(EventStore.getInstance(context).getDeviceId());
            record.setTimestamp(info.getTimestamp());
            if (entered) {
                // Enter records store the median of this scan's RSSIs for the point.
                record.setRssi(computeMedian(info.getRssis()));
                record.setTransitionType(EventRecord.TransitionType.GEOFENCE_ENTER);
            } else {
                record.setTransitionType(EventRecord.TransitionType.GEOFENCE_EXIT);
                // The exit reason follows the forced flag: exclusion, adapter drop and stop give
                // the forced reason, a missed-scan exit the normal one.
                record.setExitReason(forced ? EventRecord.ExitReason.MONITRING_EXIT_FORCE : EventRecord.ExitReason.MONITORING_EXIT_NORMAL);
            }
            EventStore.getInstance(context).save(record);
        }

        /**
         * Sends one onRange per scan with every ENTERING point; the list is not touched again
         * after posting.
         */
        private void dispatchRange(final List<BeaconEventInfo> infos) {
            if (infos.size() == 0) {
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (MonitoringSession.this.lock) {
                        if (!running) {
                            return;
                        }
                    }
                    listener.onRange(infos);
                }
            });
        }
    }

    /**
     * Maps the scan interval to a sample count for PointState: up to 5 s gives 10, up to 20 s
     * gives 3, up to 60 s gives 2, longer gives 1. For example 1500 ms gives 10 and 30000 ms gives
     * 2; bounds are inclusive, so exactly 5000 ms still gives 10.
     */
    private static int getSampleCountForInterval(long interval) {
        return interval <= TimeUnit.SECONDS.toMillis(5) ? 10 :
                interval <= TimeUnit.SECONDS.toMillis(20) ? 3 :
                        interval <= TimeUnit.SECONDS.toMillis(60) ? 2 : 1;
    }

    /**
     * Builds the event info for the point's type; beacon is null for exits, and then RSSIs are
     * null, numbers are Integer.MAX_VALUE and low battery is false. The beacon must be of the
     * point's type or the cast fails, which findMatchingBeacon ensures. A point of none of the
     * three types gives null.
     */
    private static BeaconEventInfo createEventInfo(BeaconPoint point, Beacon beacon) {
        BeaconEventInfo info = null;

        if (point instanceof IBeaconPoint) {
            IBeacon b = (IBeacon) beacon;
            info = new IBeaconEventInfo(((IBeaconPoint) point), new Date(),
                    b != null ? b.getRssis() : null,
                    b != null ? b.getTxPower() : Integer.MAX_VALUE);

        } else if (point instanceof UbiquitousPoint) {
            Ubiquitous u = (Ubiquitous) beacon;
            info = new UbiquitousEventInfo(((UbiquitousPoint) point), new Date(),
                    u != null ? u.getRssis() : null,
                    u != null ? u.getSendPower() : Integer.MAX_VALUE,
                    u != null ? u.getSendInterval() : Integer.MAX_VALUE,
                    u != null ? u.getSendCount() : Integer.MAX_VALUE,
                    u != null ? u.isLowBattery() : false,
                    u != null ? u.getVersion() : Integer.MAX_VALUE);

        } else if (point instanceof TrackRPoint) {
            TrackR t = (TrackR) beacon;
            info = new TrackREventInfo(((TrackRPoint) point), new Date(),
                    t != null ? t.getRssis() : null,
                    t != null ? t.getTxPower() : Integer.MAX_VALUE);
        }

        return info;
    }

    /**
     * Median of the RSSIs, or 0 for null. An odd length takes the middle value: [-70, -60, -80]
     * sorts to [-80, -70, -60], c = 1, median -70. An even length averages the two middle values
     * with integer division: [-60, -71] sorts to [-71, -60], c = 1, (-71 + -60) / 2 = -65.
     */
    private int computeMedian(int[] rssis) {
        int median = 0;
        if (rssis != null) {
            // Sorts the given array itself, not a copy, so the event info's RSSI array is left in
            // ascending order.
            Arrays.sort(rssis);

            int c = rssis.length / 2;
            median = (rssis.length % 2) == 0 ?
                    (rssis[c - 1] + rssis[c]) / 2 :
                    rssis[c];
        }
        return median;
    }

    /**
     * {@link BeaconPoint} を通知するコールバック関数を提供するクラスです。<br>
     * <b>一つのPointAdapterインスタンスは一つのBeaconDetectorインスタンスにのみ関連づけることができます。<br>
     * １つのPointAdapterが複数のBeaconDetectorインスタンスに関連づけられた場合は <br>
     * その動作は保証されません。</b>
     */
    public abstract static class PointAdapter {
        /**
         * Set by the BeaconDetector constructor; excludeMonitoredPoint relies on it being set.
         */
        private BeaconDetector detector;

        void attach(BeaconDetector detector) {
            this.detector = detector;
        }

        /**
         * ビーコンから得られるデータと {@link BeaconPoint} を関連づけるメソッドです。<br>
         * スキャンの度にこのメソッドが呼び出されます。
         *
         * @param scannedBeacons BLEスキャンによって検出されたビーコン群
         * @return {@code scannedBeacons} に適合した {@code BeaconPoint} のリスト
         */
        @WorkerThread
        public abstract List<BeaconPoint> getPoints(List<Beacon> scannedBeacons);

        /**
         * ポイントをモニタリングの対象から除外します。
         *
         * <p>
         * 除外したポイントが入った状態、または入りつつある状態だった場合は
         * {@link BeaconDetectionListener#onExit} が呼び出されます。
         * </p>
         *
         * @param point 除外する {@link BeaconPoint}。
         * @throws IllegalArgumentException {@code point} が {@code null} の場合。
         */
        protected final void excludeMonitoredPoint(BeaconPoint point) {
            if (point == null) {
                throw new IllegalArgumentException("point must not be null.");
            }

            // The detector decides whether an exit is sent; while it is not monitoring, nothing
            // happens.
            detector.excludePoint(point);
        }
    }
}
