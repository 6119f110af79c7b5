/*
 * Runs the SDK's background work on one IntentService worker thread, one intent at a time, while a
 * shared partial wake lock keeps the CPU awake. onHandleIntent reads each incoming action and
 * passes it to a private handler. Most alarm handlers first re-arm their own alarm through
 * AlarmScheduler or AlarmHelper, then do their work, so a failure does not stop later runs.
 * Handlers share state only through PrefsStore keys such as popinfo_enabled,
 * popinfo_registration_id and popinfo_id, and through chained actions. The location alarm, for
 * example, broadcasts SYNCHRONIZE, and other apps using this SDK turn that into their own
 * LOCATION_ALARM.
 */
package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.quavalor.popinfo.sdk.api.LocationSendRequest;
import jp.quavalor.popinfo.sdk.api.TimeStampRequest;
import jp.quavalor.popinfo.sdk.api.TriggerListRequest;
import jp.quavalor.popinfo.sdk.api.WhitelistRequest;
import jp.quavalor.popinfo.sdk.common.ActivityUtils;
import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.core.BluetoothScanConfig;
import jp.quavalor.popinfo.sdk.core.BluetoothStateHandler;
import jp.quavalor.popinfo.sdk.core.LocationAvailability;
import jp.quavalor.popinfo.sdk.core.LocationRequest;
import jp.quavalor.popinfo.sdk.core.PopinfoDatabase;
import jp.quavalor.popinfo.sdk.core.WifiScanner;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.gcm.GcmRegistrar;
import jp.quavalor.popinfo.sdk.manager.AlarmScheduler;
import jp.quavalor.popinfo.sdk.manager.ApiVersionManager;
import jp.quavalor.popinfo.sdk.manager.ContextChecker;
import jp.quavalor.popinfo.sdk.manager.MessageStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for popinfo processes
 */
public final class PopinfoService extends IntentService {

    /**
     * Start the activity passed in {@link #EXTRA_ACTIVITY}
     */
    public static final String START_ACTIVITY = "jp.quavalor.popinfo.sdk.intent.START_ACTIVITY";

    /**
     * Alarm that fetches messages while push is not available
     */
    public static final String GET_INFO_ALARM = "jp.quavalor.popinfo.sdk.intent.GET_INFO_ALARM";

    /**
     * Alarm that requests the current location
     */
    public static final String LOCATION_ALARM = "jp.quavalor.popinfo.sdk.intent.LOCATION_ALARM";

    /**
     * Update the icon and text of the popinfo widget
     */
    public static final String UPDATE_WIDGET = "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET";

    /**
     * Show a sdk Toast
     */
    public static final String TOAST = "jp.quavalor.popinfo.sdk.intent.TOAST";

    /**
     * The misspelling is used in both the constant name and its action value, and dispatch matches
     * the value exactly. onCheckAlarmStatus re-arms this alarm and then asks AlarmScheduler to
     * check the others.
     */
    public static final String ACTION_CHECK_ALARM_STATAUS = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_ALARM_STATAUS";

    /**
     * onGetTimeStamp runs a single TimeStampRequest and does not reschedule.
     */
    public static final String ACTION_GET_TIME_STAMP = "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP";

    /**
     * Besides normal starts, this action is the alarm that onRegisterGCMToken sets to retry a
     * failed token update five minutes later.
     */
    public static final String ACTION_REGISTER_GCM_TOKEN = "jp.quavalor.popinfo.sdk.action.REGISTER_GCM_TOKEN";

    /**
     * Handled by onGetPopinfoID, which passes the request to ContextChecker.
     */
    public static final String ACTION_GET_POPINFO_ID = "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID";

    /**
     * The constant name says API version but the action value says SDK version, and dispatch
     * compares the value. onSendAPIVersionChanged also reuses this action as its five-minute retry
     * alarm.
     */
    public static final String ACTION_SEND_API_VERSION_CHANGED = "jp.quavalor.popinfo.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED";

    /**
     * onCheckAppAlive re-arms this alarm with a random delay of 207 to 230 hours on each run.
     */
    public static final String ACTION_CHECK_APP_ALIVE = "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE";

    /**
     * onWifiScan re-arms itself every 25 to 35 seconds while scanning is enabled.
     */
    public static final String ACTION_WIFI_SCAN = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN";

    /**
     * Passes scan results to WifiScanner without any alarm handling.
     */
    public static final String ACTION_WIFI_SCAN_RESULTS = "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS";

    /**
     * The daily alarm prunes the sent and do_not_retry tables.
     */
    public static final String ACTION_DAILY_ALARM = "jp.quavalor.popinfo.sdk.action.DAILY_ALARM";

    /**
     * A trigger-list fetch always ends by scheduling the Bluetooth scan alarm.
     */
    public static final String ACTION_TRIGGER_LIST = "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST";

    /**
     * Re-armed on each run before a Bluetooth scan starts.
     */
    public static final String ACTION_BLUETOOTH_SCAN = "jp.quavalor.popinfo.sdk.action.BLUETOOTH_SCAN";

    /**
     * Re-armed on each run before the whitelist request.
     */
    public static final String ACTION_WHITELIST = "jp.quavalor.popinfo.sdk.action.WHITELIST";

    /**
     * Only the STATE_ON value of BluetoothAdapter.EXTRA_STATE leads to any action.
     */
    public static final String ACTION_BLUETOOTH_STATE_CHANGED = "jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED";

    /**
     * Re-armed on each run before queued events are sent.
     */
    public static final String ACTION_EVENT_SEND = "jp.quavalor.popinfo.sdk.action.EVENT_SEND";

    /**
     * May re-register for GCM instead of sending the status directly.
     */
    public static final String ACTION_CHECK_USER_STATUS = "jp.quavalor.popinfo.sdk.action.CHECK_USER_STATUS";

    /**
     * Sends the user status unconditionally. onGCMRegistered starts this action once a server
     * registration exists.
     */
    public static final String ACTION_SEND_USER_STATUS = "jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS";

    /**
     * Re-armed on each run before ContextChecker checks the update status.
     */
    public static final String ACTION_CHECK_UPDATE_STATUS = "jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS";

    /**
     * The lock is the class object itself, so synchronizing on it uses the same monitor as any
     * static synchronized method of this class.
     */
    private static final Object lock = PopinfoService.class;

    /**
     * One wake lock shared by every instance of the service. It is created lazily once, and each
     * onHandleIntent call makes exactly one acquire and one release.
     */
    private static WakeLock wakeLock;

    /**
     * Extra key for the Intent to launch. onUpdateWidget stores it and onStartActivity reads it
     * back.
     */
    public static final String EXTRA_ACTIVITY = "activity";

    /**
     * Default constructor
     */
    public PopinfoService() {
        // The name labels the IntentService worker thread, which handles queued intents one after
        // another.
        super("popinfo");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so this service can only be used through startService.
        return null;
    }

    /**
     * Dispatches one intent. It logs the extras in debug builds, holds the wake lock during
     * dispatch, and releases it in finally even if a handler throws.
     */
    @Override
    protected final void onHandleIntent(final Intent intent) {
        PLog.d("PopinfoService.onHandleIntent()");

        PLog.i("Intent: " + intent.getAction());
        // Extras are logged one by one only when the SDK debug flag is on, so normal builds do not
        // log payloads.
        if (PLog.isDebugSdk(PopinfoService.this)) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                for (final String key : extras.keySet()) {
                    PLog.v(key + ": " + extras.get(key));
                }
            }
        }

        // The lock is created under the class monitor so every instance ends up with the same
        // single object.
        synchronized (lock) {
            if (wakeLock == null) {
                wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PopinfoService");
            }
        }
        // Held for the whole dispatch, because several handlers do blocking network or database
        // work that must finish before the device sleeps.
        wakeLock.acquire();

        try {
            // Each branch compares the action string in order. An action matching none of them
            // does nothing beyond the wake lock acquire and release.
            if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK")) {
                this.onCompleteCheck();

            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.CHECK\uff3fGCM_TOKEN")) {
                this.onCheckGCMToken();

            } else if (intent.getAction().equals(START_ACTIVITY)) {
                this.onStartActivity(intent);

            } else if (intent.getAction().equals(LOCATION_ALARM)) {
                this.onLocationAlarm(intent);

            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.GET_INFO")) {
                this.onGetInfo();

            } else if (intent.getAction().equals(GET_INFO_ALARM)) {
                this.onGetInfoAlarm();

            } else if (intent.getAction().equals(UPDATE_WIDGET)) {
                this.onUpdateWidget(intent);

            } else if (intent.getAction().equals(ACTION_REGISTER_GCM_TOKEN)) {
                this.onRegisterGCMToken();

            } else if (intent.getAction().equals(ACTION_GET_POPINFO_ID)) {
                this.onGetPopinfoID();

            } else if (intent.getAction().equals(TOAST)) {
                this.onToast(intent);
            } else if (intent.getAction()
                    .equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE")) {
                this.onSynchronize(intent);
            } else if (intent.getAction().equals(ACTION_WIFI_SCAN)) {
                this.onWifiScan(intent);
            } else if (intent.getAction().equals(ACTION_WIFI_SCAN_RESULTS)) {
                this.onWifiScanResults(intent);
            } else if (intent.getAction().equals(ACTION_DAILY_ALARM)) {
                this.onDailyAlarm(intent);
            } else if (intent.getAction().equals(ACTION_TRIGGER_LIST)) {
                this.onTriggerListAlarm(intent);
            } else if (intent.getAction().equals(ACTION_BLUETOOTH_SCAN)) {
                this.onBluetoothScan(intent);
            } else if (intent.getAction().equals(ACTION_WHITELIST)) {
                this.onWhitelistAlarm(intent);
            } else if (intent.getAction().equals(ACTION_EVENT_SEND)) {
                this.onEventSend(intent);
            } else if (intent.getAction().equals(ACTION_CHECK_USER_STATUS)) {
                this.onCheckUserStatus(intent);
            } else if (intent.getAction().equals(ACTION_SEND_USER_STATUS)) {
                this.onSendUserStatus();
            } else if (intent.getAction().equals(ACTION_GET_TIME_STAMP)) {
                this.onGetTimeStamp();
            } else if (intent.getAction().equals(ACTION_SEND_API_VERSION_CHANGED)) {
                this.onSendAPIVersionChanged();
            } else if (intent.getAction().equals(ACTION_BLUETOOTH_STATE_CHANGED)) {
                this.onBluetoothStateChanged(intent);
            } else if (intent.getAction().equals(ACTION_CHECK_ALARM_STATAUS)) {
                this.onCheckAlarmStatus(intent);
            } else if (intent.getAction().equals(ACTION_CHECK_APP_ALIVE)) {
                this.onCheckAppAlive(intent);
            }else if (intent.getAction().equals(ACTION_CHECK_UPDATE_STATUS)) {
                this.onCheckUpdateStatus(intent);
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
                this.onGCMRegistered(intent);
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                this.onMessage(intent);
            } else if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.C2DM_RETRY")) {
                this.onRetryC2DM(intent);
            }
        } finally {
            // This release matches the acquire above, so the reference-counted wake lock returns
            // to its earlier count.
            synchronized(lock) {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Asks for a GCM availability check when the SDK is enabled but has no registration id. It
     * fetches messages only if push is available, enabled and registered, and then calls
     * Popinfo.start in every case.
     */
    private void onCompleteCheck() {
        PLog.d("PopinfoService.onCompleteCheck()");

        // check if the GCM Token is obtained or not
        if (PrefsStore.getBoolean(this, "popinfo_enabled") && PrefsStore.getString(PopinfoService.this, "popinfo_registration_id") == null) {
            GcmRegistrar.checkAvailability(this);
        }

        if (PrefsStore.getBoolean(this, "popinfo_c2dm_available")
                && PrefsStore.getBoolean(this, "popinfo_enabled")
                && PrefsStore.isRegistered(this)) {
            MessageStore.fetchMessages(this);
        }

        Popinfo.start(this);
    }

    /**
     * Hands the token check entirely to ResourceHelper.
     */
    private void onCheckGCMToken() {
        PLog.d("PopinfoService.onCheckGCMToken()");
        ResourceHelper.checkGcmToken(this);
    }

    /**
     * Launches the wrapped Intent only if it resolves to an activity in this app.
     * FLAG_ACTIVITY_NEW_TASK is added because a Service context has no task to start an activity
     * in.
     */
    private void onStartActivity(final Intent intent) {
        PLog.d("PopinfoService.onStartActivity()");

        final Parcelable activity = intent.getParcelableExtra(EXTRA_ACTIVITY);
        if (activity != null && activity instanceof Intent) {
            if (ActivityUtils.isActivityAvailable(this, (Intent) activity) && isOwnActivity((Intent) activity)) {
                ((Intent) activity).setFlags(((Intent) activity).getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity((Intent) activity);
            }

            // The open event is recorded whether or not the activity was actually started.
            final String id = ((Intent) activity).getStringExtra("id");
            final String src = ((Intent) activity).getStringExtra("src");
            if (id != null && src != null) {
                // A src of "_widget" is skipped so widget taps are not counted as push opens. Any
                // other non-null src, with a non-null id, is recorded with src "notification".
                if (!src.equals("_widget")) {
                    final List<PopinfoEventItem> data = new ArrayList<PopinfoEventItem>();
                    data.add(new PopinfoEventItem("id", id));
                    data.add(new PopinfoEventItem("src", "notification"));
                    EventTracker.trackEvent(this, "_S.push.open", EventTracker.toJson(data));
                }
            }

        } else {
            PLog.e("Activity intent is null or not an instance of Intent");
        }
    }

    /**
     * Resolves the intent through the PackageManager and accepts it only when the resolved
     * component's package is this app's own. If nothing resolves, the result is false.
     */
    private boolean isOwnActivity(final Intent intent) {
        final ComponentName component = intent.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    /**
     * Re-arms the location alarm first. If location is off, it cancels the alarm; if the last
     * request was under a minute ago, it returns early. Otherwise it starts a LocationRequest
     * whose listener sends the fix, schedules the next alarm and may broadcast SYNCHRONIZE.
     */
    private void onLocationAlarm(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + LOCATION_ALARM);
        AlarmScheduler.scheduleLocationAlarm(this);
        PLog.d("<GPS_DBG> PopinfoService.onLocationAlarm()");

        if (!LocationAvailability.isLocationEnabled(this)) {
            PLog.d("<GPS_DBG> LocationAlarm Cancelled");
            AlarmHelper.cancelAlarm(this, LOCATION_ALARM);
            return;
        }

        // elapsedRealtime counts since boot, so wall-clock changes do not affect the throttle. For
        // example, a last request at 100000 and now at 130000 differ by 30000, which is under
        // 60000, so the request is ignored.
        final long t = SystemClock.elapsedRealtime();
        if (t - PrefsStore.getLong(this, "popinfo_location_request_time") < 60000) {
            PLog.d("<GPS_DBG> Ignoring location request (invoked too many times in a minute)");
            return;
        }
        // The time is recorded before the request starts, so a second alarm within a minute is
        // throttled even while this request is still running.
        PrefsStore.setLocationRequestTime(this, t);

        // True only when onSynchronize started this run from another app's broadcast. It
        // suppresses a rebroadcast, so apps do not keep triggering each other.
        final boolean synchronize = intent.getBooleanExtra("synchronize", false);
        final LocationRequest locationRequest = LocationRequest.create(this, new LocationRequest.LocationListener() {
            @Override
            public void onReceiveLocation(LocationRequest request, final Location location, boolean gps) {
                // Only callbacks with gps true are handled. For any other call the callback does
                // nothing, including no looper quit and no release.
                if (gps) {
                    PLog.i("<GPS_DBG> Location received (provider: " + location.getProvider() + ", synchronizing: " + synchronize + ")");
                    try {
                        // The key is the "latitude,longitude" string, compared with the last
                        // location the server accepted.
                        final String myLocation = location.getLatitude()
                                + "," + location.getLongitude();
                        if (myLocation.equals(PrefsStore.getString(PopinfoService.this, "popinfo_last_location"))) {
                            PLog.d("<GPS_DBG> Location has not changed");
                            final long t = SystemClock.elapsedRealtime();
                            // For an unchanged fix no send happens. The alarm is only pushed
                            // later, for example with now 1000000, interval 300000 and stored
                            // alarm 1200000, 1300000 is later, so the alarm moves to 1300000.
                            if (t + PrefsStore.getLocationInterval(PopinfoService.this) > PrefsStore.getLong(PopinfoService.this, "popinfo_location_alarm_time")) {
                                AlarmScheduler.setLocationAlarm(PopinfoService.this, t
                                        + PrefsStore
                                        .getLocationInterval(PopinfoService.this));
                            }
                            // Returning here still runs the finally block below, so the looper is
                            // quit and the request released.
                            return;
                        }

                        // 緯度経度を保存
                        final Context context = PopinfoService.this;
                        // The full fix goes to popinfo_latest_location as JSON on every changed
                        // fix, even if the send below fails. popinfo_last_location changes only on
                        // success.
                        if (context != null && location != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("provider", location.getProvider());
                                json.put("time", location.getTime());
                                json.put("latitude", location.getLatitude());
                                json.put("longitude", location.getLongitude());
                                json.put("altitude", location.getAltitude());
                                json.put("speed", location.getSpeed());
                                json.put("bearing", location.getBearing());
                                json.put("accuracy", location.getAccuracy());
                                PrefsStore.putString(context, "popinfo_latest_location", json.toString());
                            } catch (JSONException ex) {
                                PLog.e(ex);
                            }
                        }

                        ActivityUtils.handleLocation(PopinfoService.this, location);

                        long ttl;
                        try {
                            // execute's result is cast to Long and used as a TTL in seconds.
                            // Either failure sets -1.
                            ttl = (Long) new LocationSendRequest(PopinfoService.this, location).execute();
                        } catch (IOException e) {
                            PLog.e(e);
                            ttl = -1;
                        } catch (JSONException e) {
                            PLog.e(e);
                            ttl = -1;
                        }
                        // Converts seconds to milliseconds, so 600 becomes 600000. A failure's -1
                        // becomes -1000, which stays negative, so the location is not saved and
                        // the next changed-or-not check will send again.
                        ttl *= 1000;

                        if (ttl >= 0) {
                            PrefsStore.putString(PopinfoService.this, "popinfo_last_location", myLocation);
                        }

                        final long t = SystemClock.elapsedRealtime();
                        // The next alarm is never sooner than the configured interval. For
                        // example, a TTL of 600000 with an interval of 300000 waits 600000, and a
                        // failure (-1000) waits the interval.
                        final long interval = Math.max(ttl, PrefsStore.getLocationInterval(PopinfoService.this));
                        AlarmScheduler.setLocationAlarm(PopinfoService.this, t + interval);

                        // Other apps check the package, time and hash in onSynchronize, then run
                        // their own location alarm, sharing this fix's timing.
                        if (!synchronize) {
                            final Intent i = new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
                            i.putExtra("package", PopinfoService.this.getPackageName());
                            i.putExtra("time", t);
                            i.putExtra("hash", ResourceHelper.createHash(PopinfoService.this, PopinfoService.this.getPackageName(), t));
                            i.putExtra("location_received", true);
                            PopinfoService.this.sendBroadcast(i);
                        }
                    } finally {
                        // Looper.myLooper() is the looper of the thread running this callback, so
                        // quitting it ends that delivery loop. Both steps sit in finally so every
                        // path after gps handling cleans up.
                        Looper.myLooper().quit();
                        LocationRequest.release();
                    }
                }
            }

            @Override
            public void onTimeout(LocationRequest request) {
                PLog.i("<GPS_DBG> Location timeout (synchronizing: " + synchronize + ")");
                try {
                    // アラーム時刻を過ぎている場合のみ再設定する
                    final long expire = PrefsStore.getLong(PopinfoService.this, "popinfo_location_alarm_time");
                    final long t = SystemClock.elapsedRealtime();
                    if (expire < t) {
                        final long interval = PrefsStore.getLocationInterval(PopinfoService.this);
                        AlarmScheduler.setLocationAlarm(PopinfoService.this, t + interval);
                        final Intent i = new Intent(
                                "jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE");
                        i.putExtra("package", PopinfoService.this.getPackageName());
                        i.putExtra("time", t);
                        i.putExtra("hash",
                                ResourceHelper.createHash(PopinfoService.this, PopinfoService.this.getPackageName(), t));
                        i.putExtra("location_timeout", true);
                        PopinfoService.this.sendBroadcast(i);
                    }
                } finally {
                    Looper.myLooper().quit();
                    LocationRequest.release();
                }
            }
        });
        // A null request means no location request could be made, so the alarm is cancelled
        // instead of firing uselessly.
        if (locationRequest == null) {
            AlarmHelper.cancelAlarm(this, LOCATION_ALARM);
            return;
        }
        // The timeout is 15 seconds shorter than the alarm interval, so a timed-out attempt ends
        // before the next alarm. An interval of 300000 gives 285000.
        locationRequest.setTimeout(PrefsStore.getLocationInterval(this) - 15000);
        locationRequest.setGpsEnabled(LocationAvailability.isProviderAvailable(this, LocationManager.GPS_PROVIDER));
        locationRequest.setNetworkEnabled(LocationAvailability.isProviderAvailable(this, LocationManager.NETWORK_PROVIDER));
        locationRequest.setSynchronizing(synchronize);
        locationRequest.start();

        // A temporary thread checks, after start() has returned, whether the request really
        // started. If not, it re-arms the alarm and releases the request. The thread quits itself
        // in both cases.
        final HandlerThread thread = new HandlerThread("popinfo");
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!locationRequest.isStarted()) {
                    PLog.d("Location request not started");
                    final long t = SystemClock.elapsedRealtime();
                    final long interval = PrefsStore.getLocationInterval(PopinfoService.this);
                    AlarmScheduler.setLocationAlarm(PopinfoService.this, t + interval);

                    LocationRequest.release();
                }
                thread.quit();
            }
        });
    }

    /**
     * Fetches messages once for an enabled, registered install, and does nothing while
     * popinfo_messages_received is true.
     */
    private void onGetInfo() {
        PLog.d("PopinfoService.onGetInfo()");

        if (PrefsStore.getBoolean(this, "popinfo_enabled") && PrefsStore.isRegistered(this)) {
            if (!PrefsStore.getBoolean(this, "popinfo_messages_received")) {
                MessageStore.fetchMessages(this);
            }
        }
    }

    /**
     * A polling fallback used only when push is unavailable. If push is available, or the feature,
     * enablement or registration is missing, the alarm is cancelled instead.
     */
    private void onGetInfoAlarm() {
        PLog.i("<ALARM> Alarm Fire: " + GET_INFO_ALARM);
        AlarmScheduler.scheduleGetInfoAlarm(this);
        PLog.d("PopinfoService.onGetInfoAlarm()");

        if (ManifestConfig.isGetInfoEnabled(this) && PrefsStore.getBoolean(this, "popinfo_enabled")
                && PrefsStore.isRegistered(this)
                && !PrefsStore.getBoolean(this, "popinfo_c2dm_available")) {
            try {
                final JSONArray messages = MessageStore.fetchMessages(this);
                if (messages != null && messages.length() > 0) {
                    // gps のメッセージを優先し、なければ time が最も新しいものを選ぶ
                    JSONObject top = null;
                    String time = null;
                    // The first message of type gps ends the scan at once. Otherwise the message
                    // whose time string is greatest by String.compareTo wins. For messages A(time
                    // "b"), B(gps), C(time "z"), B is chosen.
                    for (int i = 0; i < messages.length(); ++i) {
                        final JSONObject message = messages.getJSONObject(i);
                        if (message.getString("type").equals("gps")) {
                            top = message;
                            break;
                        }

                        final String messageTime = message.getString("time");
                        if (top == null || messageTime.compareTo(time) > 0) {
                            top = message;
                            time = messageTime;
                        }
                    }

                    // Builds an intent shaped like a push payload, with the message
                    // Base64-encoded, so handleMessage treats the polled message like a delivered
                    // one.
                    final Intent intent = new Intent();
                    intent.putExtra("id", top.getString("id"));
                    intent.putExtra("icon", top.getString("icon"));
                    intent.putExtra("message", Base64.encodeToString(top.getString("message").getBytes(), Base64.DEFAULT));
                    GcmRegistrar.handleMessage(this, intent);
                }
            } catch (Exception e) {
                PLog.e(e);
            }
        } else {
            AlarmHelper.cancelAlarm(this, GET_INFO_ALARM);
            PLog.d("GetInfoAlarm Cancelled");
        }
    }

    /**
     * Redraws the widget either from a new message in the intent, which is also persisted, or,
     * when no id is given, from the saved popinfo_widget entry.
     */
    private void onUpdateWidget(final Intent intent) {
        PLog.d("PopinfoService.onUpdateWidget()");

        String id = intent.getStringExtra("id");
        String icon;
        String message;
        if (id == null) {
            final String widget = PrefsStore.getString(this, "popinfo_widget");
            if (widget == null) return;
            // The saved format is id, icon and message joined by tabs. A null icon is saved as the
            // text "null" and restored as null, so "5\tnull\thi" gives id "5", icon null. The
            // limit -1 keeps an empty trailing message.
            final String[] splited = widget.split("\t", -1);
            id = splited[0];
            icon = splited[1].equals("null") ? null : splited[1];
            message = splited[2];
        } else {
            icon = intent.getStringExtra("icon");
            message = ResourceHelper.decodeMessage(intent.getStringExtra("message"));

            PrefsStore.putString(this, "popinfo_widget", id + "\t" + icon + "\t" + message);
        }

        final ComponentName name = new ComponentName(this, PopinfoWidget.class);
        final AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // With no widget placed, it returns after persisting, so a later redraw can use the saved
        // entry.
        if (manager.getAppWidgetIds(name).length == 0) {
            return;
        }

        final int layout = ResourceHelper.getResourceId(this, "popinfo_widget", "layout");
        final RemoteViews view = new RemoteViews(getPackageName(), layout);

        final int iconId = ResourceHelper.getResourceId(this, "icon", "id");
        // A null or empty icon shows popinfo_no_icon. A cached icon file is decoded into a bitmap.
        // Any other icon shows popinfo_error_icon.
        if (icon == null || icon.equals("")) {
            final int noIcon = ResourceHelper.getResourceId(this, "popinfo_no_icon", "drawable");
            view.setImageViewResource(iconId, noIcon);
        } else if (ResourceHelper.hasIconFile(this, icon)) {
            final File iconFile = getFileStreamPath(ResourceHelper.getIconFileName(icon));
            view.setImageViewBitmap(iconId, BitmapFactory.decodeFile(iconFile.getPath()));
        } else {
            final int errorIcon = ResourceHelper.getResourceId(this, "popinfo_error_icon", "drawable");
            view.setImageViewResource(iconId, errorIcon);
        }
        final int messageId = ResourceHelper.getResourceId(this, "message", "id");
        view.setTextViewText(messageId, message);

        // A tap goes through this service's START_ACTIVITY instead of launching directly, so the
        // own-package check runs. The "_widget" src keeps the tap from being counted as a push
        // open.
        final Class<?> activity = ActivityUtils.getLaunchActivity(this);
        final Intent startIntent = new Intent(this, activity);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra("id", id);
        startIntent.putExtra("src", "_widget");

        final Intent startService = new Intent(this, PopinfoService.class);
        startService.setAction(START_ACTIVITY);
        // Categories count in Intent.filterEquals, so the "_widget" category keeps this
        // PendingIntent separate from other START_ACTIVITY ones. FLAG_UPDATE_CURRENT then
        // refreshes only the widget's extras.
        startService.addCategory("_widget");
        startService.putExtra(EXTRA_ACTIVITY, startIntent);
        final PendingIntent startPendingIntent = PendingIntent.getService(this, 0, startService, PendingIntent.FLAG_UPDATE_CURRENT);
        final int backgroundId = ResourceHelper.getResourceId(this, "background", "id");
        view.setOnClickPendingIntent(backgroundId, startPendingIntent);

        manager.updateAppWidget(name, view);
    }

    /**
     * Gets a push token, or a random UUID if GCM is unavailable, then sends it to the server for
     * the existing popinfo ID. It stops early if already registered or no sender id is configured.
     */
    private void onRegisterGCMToken() {

        PLog.d("<INIT_DBG> GCM Token register Start.");

        if (PrefsStore.isRegistered(this) || ManifestConfig.getSenderId(this) == null) {
            PLog.d("<INIT_DBG> POPINFO_SENDER_ID does not exists in AndroidManifest.xml or GCM Token is already registerd.");
            return;
        }

        // GCM Token が取れてなければ取れるまでリトライ.
        if (GcmRegistrar.checkAvailability(this)) {
            // The retry interval is reset to one minute before registering. onGCMRegistered starts
            // its backoff from this value.
            if (PrefsStore.getString(this, "popinfo_registration_id") == null) {
                PrefsStore.putInt(this, "popinfo_c2dm_retry_interval", 1000 * 60);
                GcmRegistrar.register(this);
                return;
            }
        }
        else {
            // Without GCM a random UUID stands in as the registration id, so the server update
            // below can still go ahead.
            PrefsStore.setRegistrationId(this, UUID.randomUUID()
                    .toString());
        }

        PLog.d("<INIT_DBG> GCM Token update to popinfo ID Start.");

        // popinfo ID が存在しない場合アップデートは行わない.
        if (PrefsStore.getString(this, "popinfo_id") == null) {
            // No update is attempted until a popinfo ID exists.
            return;
        }

        // If the update fails, a five-minute retry is scheduled only while the popinfo_active flag
        // is set. Otherwise the failure is left as it is.
        if (!ContextChecker.updateToken(this)) {
            if (PrefsStore.getFlag(this, "popinfo_active")) {

                PLog.d("<INIT_DBG> GCM Token update to popinfo ID Failed.");
                PLog.toast(this, "GCM Token update to popinfo ID Failed.");

                // 5分後にリトライ.
                AlarmHelper.setAlarm(this,
                        SystemClock.elapsedRealtime() + 1000 * 60 * 5,
                        ACTION_REGISTER_GCM_TOKEN);
            }
        } else {
            // On success the app is told its popinfo ID, and the current API version is stored.
            ActivityUtils.notifyPopinfoId(this, PrefsStore.getString(this, "popinfo_id"));
            ApiVersionManager.saveApiVersion(this);

            PLog.d("<INIT_DBG> GCM Token update to popinfo ID Finished. (popinfo is available)");
            PLog.toast(this, "GCM Token update to popinfo ID Finished. (popinfo is available)");
        }
    }

    private void onGetPopinfoID() {
        ContextChecker.requestPopinfoId(this);
    }

    /**
     * The IntentService worker thread has no looper for a Toast, so the toast is posted to the
     * main looper.
     */
    private void onToast(final Intent intent) {
        PLog.d("PopinfoService.onToast()");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PopinfoService.this, intent.getStringExtra("msg"), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Acts on another app's location broadcast only if location is on, the sender is not this app,
     * and the time is non-negative and at most 5 seconds old. For example, a time of 10000 at now
     * 16000 is expired. The hash must also match.
     */
    private void onSynchronize(final Intent intent) {
        PLog.d("PopinfoService.onSynchronize()");
        if (!LocationAvailability.isLocationEnabled(this)) {
            return;
        }

        final String packageName = intent.getStringExtra("package");
        if (TextUtils.equals(packageName, getPackageName())) {
            PLog.i("Ignoring synchronize request from myself");
            return;
        }

        final long time = intent.getLongExtra("time", -1);
        if (time < 0) {
            PLog.i("Ignoring old version of synchronize request");
            return;
        }

        // elapsedRealtime counts from boot for the whole device, so the sender's time is
        // comparable with this one.
        if (SystemClock.elapsedRealtime() - time > 5000) {
            PLog.i("Ignoring expired synchronize request");
            return;
        }

        if (!ResourceHelper.createHash(this, packageName, time).equals(intent.getStringExtra("hash"))) {
            PLog.e("Invalid hash");
            return;
        }
        // A received fix runs this app's own location alarm with synchronize set, so it does not
        // rebroadcast. A timeout only re-arms the alarm.
        if (intent.getBooleanExtra("location_received", false)) {
            final Intent i = new Intent(this, PopinfoService.class);
            i.setAction(LOCATION_ALARM);
            i.putExtra("synchronize", true);
            startService(i);
        }
        if (intent.getBooleanExtra("location_timeout", false)) {
            AlarmScheduler.scheduleLocationAlarm(this);
        }
    }

    private void onWifiScan(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_WIFI_SCAN);

        if (WifiScanner.isScanEnabled(this)) {
            // The delay is 30000 plus or minus 5000 ms. For example, a random value of 0.9 gives
            // 30000 + 4000 = 34000.
            final int interval = 30000 + (int)((Math.random() - 0.5) * 10000);
            final long t = SystemClock.elapsedRealtime();
            AlarmHelper.setAlarm(this, t + interval, ACTION_WIFI_SCAN);
        } else {
            AlarmHelper.cancelAlarm(this, ACTION_WIFI_SCAN);
        }

        // The scan is started in both branches, after the alarm has been set or cancelled.
        WifiScanner.startScan(this);
    }

    private void onWifiScanResults(final Intent intent) {
        WifiScanner.handleScanResults(this);
    }

    /**
     * Re-arms the daily alarm and then prunes both tables. A database error is logged and the
     * pruning waits for the next day.
     */
    private void onDailyAlarm(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_DAILY_ALARM);
        AlarmScheduler.scheduleDailyAlarm(this);

        PLog.d("onDailyAlarm()");

        PLog.d("deleteOldData()");
        try {
            final SQLiteDatabase db = PopinfoDatabase.getDatabase(this);
            // The subquery picks the info_id of the 10001st newest row and deletes it and
            // everything older. For ids 1 to 10500, it deletes 1 to 500 and keeps 10000. With
            // 10000 rows or fewer the subquery gives NULL and nothing is deleted.
            db.delete("sent", "info_id <= (SELECT info_id FROM sent ORDER BY info_id DESC LIMIT 1 OFFSET 10000)", null);
            final long now = System.currentTimeMillis();
            // Removes do_not_retry rows whose start to end window, in epoch milliseconds, does not
            // contain the current time.
            db.delete("do_not_retry", "" + now + " NOT BETWEEN start AND end", null);
        } catch (SQLException e) {
            PLog.e(e);
        }
    }

    /**
     * The Bluetooth scan alarm is scheduled even when the trigger-list request throws IOException.
     */
    private void onTriggerListAlarm(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_TRIGGER_LIST);
        AlarmScheduler.scheduleTriggerListAlarm(this);

        PLog.d("onTriggerListAlarm()");

        PLog.i("Start TriggerList API request");
        try {
            new TriggerListRequest(this).execute();
        } catch (IOException e) {
            PLog.e(e);
        }
        AlarmScheduler.scheduleBluetoothScanAlarm(this);
    }

    private void onBluetoothScan(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_BLUETOOTH_SCAN);
        AlarmScheduler.scheduleBluetoothScanAlarm(this);

        BluetoothScanConfig.startScan(this);
    }

    private void onWhitelistAlarm(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_WHITELIST);
        AlarmScheduler.scheduleWhitelistAlarm(this);

        try {
            new WhitelistRequest(this).execute();
        } catch (IOException e) {
            PLog.e(e);
        }
    }

    private void onEventSend(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_EVENT_SEND);
        AlarmScheduler.scheduleEventSendAlarm(this);
        EventTracker.sendEvents(this);
    }

    /**
     * Works only once a popinfo ID exists. If push is enabled and available it re-registers, and
     * onGCMRegistered then sends the status. Otherwise the status is sent directly.
     */
    private void onCheckUserStatus(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_USER_STATUS);
        AlarmScheduler.scheduleCheckUserStatusAlarm(this);
        PLog.d("<CHECK_USERSTATUS_DBG> PUserManager.onCheckUserStatus()");
        if (PrefsStore.getString(this, "popinfo_id") != null) {
            if (PrefsStore.getBoolean(this, "popinfo_enabled") && PrefsStore.getBoolean(this, "popinfo_c2dm_available")) {
                GcmRegistrar.register(this);
                return;
            }
            ContextChecker.sendUserStatus(this);
        }
    }

    private void onSendUserStatus() {
        ContextChecker.sendUserStatus(this);
    }

    /**
     * Request failures are only logged, and no retry is scheduled.
     */
    private void onGetTimeStamp() {
        try {
            new TimeStampRequest(this).execute();
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
    }

    /**
     * Sends only when ApiVersionManager reports a change. A failed send retries after five
     * minutes, and success stores 3 as the updated version.
     */
    private void onSendAPIVersionChanged() {
        PLog.d("PopinfoManager.onSendApiVersionChanged()");
        if (!ApiVersionManager.isApiVersionChanged(this)) {
            return;
        }
        if (!ApiVersionManager.sendApiVersionChanged(this)) {
            PLog.d("sendApiVersionChanged Failed. retrying after 5min.");
            // 5分後にリトライ.
            AlarmHelper.setAlarm(this,
                    SystemClock.elapsedRealtime() + 1000 * 60 * 5,
                    ACTION_SEND_API_VERSION_CHANGED);
        } else {
            PrefsStore.putInt(this, "popinfo_updated_api_version",
                    3);
        }
    }

    /**
     * Any state other than STATE_ON is ignored. Turning on schedules the trigger list, notifies
     * BluetoothStateHandler and schedules scanning.
     */
    private void onBluetoothStateChanged(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final int state = extras
                .getInt(BluetoothAdapter.EXTRA_STATE);
        if (state == BluetoothAdapter.STATE_ON) {
            PLog.d("Bluetooth state changed: ON");
            AlarmScheduler.scheduleTriggerListAlarm(this);
            BluetoothStateHandler.onBluetoothOn(this);
            AlarmScheduler.scheduleBluetoothScanAlarm(this);
        }
    }

    private void onCheckAlarmStatus(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_ALARM_STATAUS);

        AlarmScheduler.scheduleCheckAlarmStatusAlarm(this);
        AlarmScheduler.checkAlarms(this);
    }

    private void onCheckAppAlive(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_APP_ALIVE);

        // The parenthesised hours term is long, so the product is computed in long. A random value
        // of 0.5 gives 219 hours, or 788400000 ms.
        final long time = SystemClock.elapsedRealtime() + 1000 * 60 * 60 * (207 + (long)(24 * Math.random()));
        AlarmHelper.setAlarm(this, time, ACTION_CHECK_APP_ALIVE);

        // The next alive-check time is stored so it can be read outside this alarm.
        PrefsStore.putLong(this, "popinfo_next_app_alive", time);
        PLog.d("onCheckAppAlive()");
        EventTracker.trackEvent(this, "_app.alive", (String) null);
    }

    private void onCheckUpdateStatus(final Intent intent) {
        PLog.i("<ALARM> Alarm Fire: " + ACTION_CHECK_UPDATE_STATUS);
        AlarmScheduler.scheduleCheckUpdateStatusAlarm(this);
        ContextChecker.checkUpdateStatus(this);
    }

    /**
     * Handles a registration result. A new id is stored and followed by a status send or a full
     * token registration, an unregistration triggers re-registration, SERVICE_NOT_AVAILABLE backs
     * off randomly, and other errors are only logged.
     */
    private void onGCMRegistered(final Intent intent) {

        final String registrationId = intent
                .getStringExtra("registration_id");
        final String unregistered = intent
                .getStringExtra("unregistered");
        final String error = intent.getStringExtra("error");

        if (registrationId != null) {
            PLog.i("C2DM registered: " + registrationId);
            PLog.toast(this, "C2DM registered: " + registrationId);

            PrefsStore.setRegistrationId(this, registrationId);

            // An existing server registration only needs a status update. Otherwise, and only if
            // the SDK is enabled, the full token registration flow runs.
            if (PrefsStore.getString(this, "popinfo_server_registered_id") != null) {
                ResourceHelper.startServiceAction(this, ACTION_SEND_USER_STATUS);
            } else if (PrefsStore.getBoolean(this, "popinfo_enabled")) {
                ResourceHelper.startServiceAction(this, ACTION_REGISTER_GCM_TOKEN);
            }
        } else if (unregistered != null) {
            PLog.i("C2DM unregistered");
            PLog.toast(this, "C2DM unregistered");
            GcmRegistrar.register(this);

        } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
            PLog.e("C2DM recoverable error: " + error);
            PLog.toast(this, "C2DM recoverable error: " + error);

            final long oldInterval = PrefsStore.getInt(this, "popinfo_c2dm_retry_interval");
            // The delay is random in [old/2, 1.5·old). The next base doubles the delay, capped at
            // one day. For example, old 60000 might give a delay of 70000 and a stored 140000. The
            // cap keeps the int cast in range.
            final long interval = oldInterval / 2 + (long) (Math.random() * oldInterval);
            AlarmHelper.setAlarm(this, SystemClock.elapsedRealtime() + interval,
                    "jp.quavalor.popinfo.sdk.intent.C2DM_RETRY");
            PrefsStore.putInt(this, "popinfo_c2dm_retry_interval", (int) Math.min(interval * 2, 1000 * 60 * 60 * 24));
        } else {
            PLog.e("GCM error: " + error);
            PLog.toast(this, "GCM error: " + error);
        }
    }

    private void onMessage(final Intent intent) {
        GcmRegistrar.handleMessage(this, intent);
    }

    /**
     * Reached through the C2DM_RETRY alarm that the backoff above sets.
     */
    private void onRetryC2DM(final Intent intent) {
        GcmRegistrar.register(this);
    }
}
