/*
 * Runs the SDK's background work on an IntentService worker thread, chosen by intent action. It
 * refreshes the ECA rule file from a server after an OCSP check, caches the Popinfo segments and
 * profile in preferences, and delivers a scheduled local notification. The static helpers build
 * the intents that start it, and localPush schedules the LOCAL_PUSH intent with AlarmManager.
 * Results go to PrefsStore preferences and the app-private eca.json. A LOAD_*, RE_CHECK_ECA or
 * CHECK_ECA action then goes to the service class from GeopopHelper.getServiceClass. UPDATE_RULES
 * runs the ECA sync, then segments, then profile, blocking on a CountDownLatch until each sync's
 * callback releases it, and only then sends CHECK_ECA.
 */
package com.zalrotix.geopop.sdk.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.zalrotix.geopop.sdk.GeopopApplication;
import com.zalrotix.geopop.sdk.api.AppContextHolder;
import com.zalrotix.geopop.sdk.api.EcaRequest;
import com.zalrotix.geopop.sdk.api.EcaSync;
import com.zalrotix.geopop.sdk.util.FileUtils;
import com.zalrotix.geopop.sdk.util.ZalrotixUid;
import com.zalrotix.geopop.sdk.util.GeopopHelper;
import com.zalrotix.geopop.sdk.util.GeopopLog;
import com.zalrotix.geopop.sdk.util.MetaDataReader;
import com.zalrotix.geopop.sdk.util.PrefsStore;
import com.zalrotix.geopop.sdk.callback.NotificationCallback;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.db.NotificationDatabase;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.model.placekind.PlaceKind;
import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspLibraryException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.profile.Profile;
import jp.quavalor.profile.ProfileCallback;

import org.json.JSONObject;

/**
 * Intent Service for geopop events
 */
public final class GeopopIntentService extends IntentService {

    /**
     * Worker thread name passed to IntentService by the no-argument constructor, which the
     * framework uses when it instantiates the service.
     */
    private static final String serviceName = GeopopIntentService.class.getName();

    public GeopopIntentService() {
        super(serviceName);
    }

    public GeopopIntentService(String name) {
        super(name);
    }

    /**
     * Stores the Popinfo segment list under "segment" as Base64 text of the Java-serialized list,
     * then sends LOAD_SEGMENT so the main service reloads it; with no Popinfo ID nothing is stored
     * or sent.
     */
    private void updateSegments() {
        // PopinfoのユーザIDがない場合セグメントを更新をしない
        if (Popinfo.getPopinfoId(this) == null) {
            return;
        }

        AppContextHolder appContextHolder = new AppContextHolder();
        appContextHolder.context = this.getApplicationContext();

        ArrayList<HashMap<String, String>> segments = PopinfoUtils.getSegments(appContextHolder.context);

        PrefsStore store = new PrefsStore(appContextHolder.context);

        ByteArrayOutputStream byteOut;
        // If serialization throws, this empty string is still written over any earlier snapshot
        // and LOAD_SEGMENT is still sent.
        String segmentString = "";
        try {
            byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(segments);
            segmentString = Base64.encodeToString(byteOut.toByteArray(), Base64.DEFAULT);
            out.close();
        } catch (Exception e) {
            // noop
        }

        SharedPreferences.Editor editor = store.prefs.edit();
        editor.putString("segment", segmentString);
        editor.apply();

        startServiceWithAction("com.zalrotix.geopop.sdk.LOAD_SEGMENT", null);
    }

    /**
     * Sends the action and any extras to the host's service class resolved by GeopopHelper; when
     * no class resolves, nothing is sent and the caller is not told.
     */
    private void startServiceWithAction(String action, Bundle bundle) {
        Class mainServiceClass = GeopopHelper.getServiceClass(this);
        if (mainServiceClass != null) {
            Intent mainServiceIntent = new Intent();
            mainServiceIntent.setAction(action);
            mainServiceIntent.setClass(this, mainServiceClass);
            if (bundle != null) {
                mainServiceIntent.putExtras(bundle);
            }
            startService(mainServiceIntent);
        }
    }

    /**
     * Fetch ECA and store it
     */
    private void syncEcaRules(final CountDownLatch latch, final ArrayList<Integer> ecaRuleIds) {
        // PopinfoのユーザIDがない場合ECAを更新しない
        if (Popinfo.getPopinfoId(this) == null) {
            // The latch is released even on this early return, so an UPDATE_RULES caller blocked
            // in await does not wait forever.
            if (latch != null) {
                latch.countDown();
            }
            return;
        }

        sendDebugLog(this,
                String.format(Locale.US, "%s [geopop] eca update start", GeopopLog.getPrefix()));

        final EcaRequest request = new EcaRequest();
        request.context = this;
        Bundle metaData = MetaDataReader.getMetaData(request.context);
        String appId = metaData.containsKey("POPINFO_APP_ID") ? metaData.getString("POPINFO_APP_ID") : null;
        // The URL is the configured base string, a slash, then the POPINFO_APP_ID meta-data value
        // plus ".json"; base B with app id 42 gives B/42.json, and a missing key makes
        // String.format insert the text "null".
        request.url = String.format("%s/%s.json", getString(com.zalrotix.R.string.geopop_eca_url), appId);
        // Each outcome records eca_last_update_time and counts the latch down. When rule ids were
        // passed, success or not-modified forwards them in RE_CHECK_ECA and an error tracks a sync
        // error event.
        EcaSync.EcaSyncCallback callback = new EcaSync.EcaSyncCallback() {

            @Override
            public void onSuccess() {
                PrefsStore prefs = new PrefsStore(GeopopIntentService.this);
                prefs.setEcaLastUpdateTime(System.currentTimeMillis());
                startServiceWithAction("com.zalrotix.geopop.sdk.LOAD_ECA", null);
                GeopopIntentService.sendDebugLog(getApplicationContext(), String.format(Locale.US,
                        "%s [geopop] eca update success", GeopopLog.getPrefix()));
                if (latch != null) {
                    latch.countDown();
                }
                if (ecaRuleIds != null) {
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("INTENT_EXTRA_ECA_RULE_IDS", ecaRuleIds);
                    startServiceWithAction("com.zalrotix.geopop.sdk.RE_CHECK_ECA", bundle);
                }
            }

            @Override
            public void onError(Exception e) {
                PrefsStore prefs = new PrefsStore(GeopopIntentService.this);
                // With 0 stored, the elapsed time computed in UPDATE_RULES is the whole current
                // epoch time, which exceeds any ordinary interval, so the next call syncs again.
                prefs.setEcaLastUpdateTime(0L);
                GeopopIntentService.sendDebugLog(getApplicationContext(), String.format(Locale.US, "%s [geopop] eca update error", GeopopLog.getPrefix()) + e.getMessage());
                if (latch != null) {
                    latch.countDown();
                }
                if (ecaRuleIds != null) {
                    trackSyncError();
                    GeopopIntentService.sendDebugLog(getApplicationContext(), String.format(Locale.US, "%s [geopop] eca sync error", GeopopLog.getPrefix()) + e.getMessage());
                }
            }

            @Override
            public void onNotModified() {
                // On not-modified the existing eca.json is kept and LOAD_ECA is not sent, but any
                // given rule ids are still re-checked.
                PrefsStore prefs = new PrefsStore(GeopopIntentService.this);
                prefs.setEcaLastUpdateTime(System.currentTimeMillis());
                GeopopIntentService.sendDebugLog(getApplicationContext(), String.format(Locale.US, "%s [geopop] eca update not modified", GeopopLog.getPrefix()));
                if (latch != null) {
                    latch.countDown();
                }
                if (ecaRuleIds != null) {
                    Bundle bundle = new Bundle();
                    bundle.putIntegerArrayList("INTENT_EXTRA_ECA_RULE_IDS", ecaRuleIds);
                    startServiceWithAction("com.zalrotix.geopop.sdk.RE_CHECK_ECA", bundle);
                }
            }

            // Reports a "geopop.eca.sync.error" Popinfo event tagged with the SDK uid; reached
            // only for UPDATE_ECA requests that carry rule ids.
            private void trackSyncError() {
                Context context = getApplicationContext();

                if (context != null) {
                    ArrayList<PopinfoEventItem> items = new ArrayList<>();
                    items.add(new PopinfoEventItem("zalrotixUid", ZalrotixUid.getUid()));
                    Popinfo.trackEvent(context, "geopop.eca.sync.error", items);
                }
            }
        };
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            // The host is converted with IDN.toASCII only for the OCSP check; the download below
            // opens the unconverted request.url.
            final URL url = new URL(request.url);
            // IDNA変換したURLの生成
            String punyUrlStr = new URL(url.getProtocol(), IDN.toASCII(url.getHost()), url.getPort(), url.getFile()).toString();

            // OCSP Check
            OcspUtil.init(request.context);
            // The OCSP status is checked before any data is fetched. 0 continues, and 1 and 2
            // become IOExceptions named revoked and unknown that reach onError. Any other value
            // takes the default branch.
            int ocspStatus = OcspUtil.verifyUrl(punyUrlStr, true);

            switch (ocspStatus) {
                case 0:
                    // OK
                    //ECAファイルのダウンロードを続行
                    break;
                case 1:
                    throw new IOException("com.ixvano.android.ocsplib.OcspUtil.STATUS_REVOKED");
                case 2:
                    throw new IOException("com.ixvano.android.ocsplib.OcspUtil.STATUS_UNKNOWN");
                default:
                    // any other status: skip the download without notifying the callback, but
                    // release a waiting UPDATE_RULES call
                    if (latch != null) {
                        latch.countDown();
                    }
                    return;
            }

            // Both timeouts are in milliseconds, so connecting and each read may each wait up to
            // 20 seconds.
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(20000);

            PrefsStore store = new PrefsStore(request.context);
            // The Last-Modified time saved from the previous download, 0 before any, is sent as
            // If-Modified-Since so the server can answer 304 and the current file is kept.
            long lastModified = store.prefs.getLong("eca_last_modified", 0L);
            if (lastModified >= 0) {
                connection.setIfModifiedSince(lastModified);
            }

            is = connection.getInputStream();

            // 304 is HTTP Not Modified: the callback refreshes the update time without touching
            // eca.json.
            if (connection.getResponseCode() == 304) {
                callback.onNotModified();
                connection.disconnect();
                return;
            }

            // readLine drops line terminators and none are re-added, so the stored JSON is the
            // response body joined onto one line.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String json_str;
            StringBuilder builder = new StringBuilder();
            while ((json_str = br.readLine()) != null) {
                builder.append(json_str);
            }
            String json = builder.toString();
            // A failed write is reported through onError; the last-modified value is not saved.
            FileOutputStream fileOut = null;
            try {
                // MODE_PRIVATE replaces eca.json in app-private storage; UPDATE_RULES forces a
                // sync whenever this file does not exist.
                fileOut = request.context.openFileOutput("eca.json", Context.MODE_PRIVATE);
                fileOut.write(json.getBytes());
                fileOut.close();
            } catch (IOException e) {
                callback.onError(e);
                return;
            } finally {
                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        // noop
                    }
                }
            }

            // The Last-Modified header, 0 when the server sends none, is saved only after the file
            // write succeeds, so a failed write keeps the older value and the next request is not
            // made conditional on data never stored.
            long lastUpdate = connection.getLastModified();
            SharedPreferences.Editor editor = store.prefs.edit();
            editor.putLong("eca_last_modified", lastUpdate);
            editor.apply();
            callback.onSuccess();
            connection.disconnect();
        } catch (IOException e) {
            callback.onError(e);
        } catch (OcspLibraryException e) {
            callback.onError(e);
        } finally {
            // Closes the stream and disconnects on every path through the try, including the early
            // returns.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // noop
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so waiting on the latches below
        // delays later intents but not the UI thread; unlisted actions are ignored.
        switch (intent.getAction()) {
            case "com.zalrotix.geopop.sdk.UPDATE_ECA":
                // Null when started through updateEcaRule(Context), in which case no RE_CHECK_ECA
                // or sync error event follows.
                ArrayList<Integer> ecaRuleIds = intent.getIntegerArrayListExtra("INTENT_EXTRA_ECA_RULE_IDS");

                // UPDATE_ECA passes no latch; it does not check the file or the update interval
                // before syncing.
                syncEcaRules(null, ecaRuleIds);
                break;
            case "com.zalrotix.geopop.sdk.UPDATE_RULES":
                if (Popinfo.getPopinfoId(this) == null) {
                    break;
                }

                // refresh the ECA rules when the file is missing or the update interval has passed
                boolean shouldUpdate = false;
                if (this != null) {
                    if (!FileUtils.exists(this, "eca.json")) {
                        shouldUpdate = true;
                    } else if (System.currentTimeMillis() - new PrefsStore(this).prefs.getLong("eca_last_update_time", 0L)
                            >= PrefsStore.getEcaUpdateInterval(this) * 1000L) {
                        // The stored interval is multiplied by 1000, so it is in seconds: with
                        // 3600 and a last update 50 minutes ago, 3,000,000 ms elapsed is below
                        // 3,600,000 and no sync runs.
                        shouldUpdate = true;
                    }
                }
                if (shouldUpdate) {
                    // The worker thread waits until syncEcaRules or its callback counts this down;
                    // an interrupt ends the wait and the remaining steps still run.
                    final CountDownLatch syncLatch = new CountDownLatch(1);
                    syncEcaRules(syncLatch, null);
                    try {
                        syncLatch.await();
                    } catch (InterruptedException e) {
                        // noop
                    }
                }

                // Segments are refreshed on every UPDATE_RULES that has a Popinfo ID, with no
                // interval check.
                updateSegments();

                boolean shouldSyncProfile = false;
                if (this != null && PrefsStore.isProfileUpdateEnabled(this)) {
                    // The profile has its own enable flag and interval in seconds, measured from
                    // profile_last_update_time.
                    long interval = PrefsStore.getProfileUpdateInterval(this) * 1000L;
                    if (System.currentTimeMillis() - new PrefsStore(this).prefs.getLong("profile_last_update_time", 0L) >= interval) {
                        shouldSyncProfile = true;
                    }
                }
                if (shouldSyncProfile) {
                    final CountDownLatch profileLatch = new CountDownLatch(1);
                    if (Popinfo.getPopinfoId(this) != null) {
                        Profile.start(this);
                        // A status under 500 records the current time; a status of 500 or above,
                        // or onFailure, stores 0 so the next UPDATE_RULES fetches again. A
                        // non-null body is cached under "profile" and LOAD_PROFILE is sent, and
                        // both callbacks release profileLatch.
                        Profile.getProfile(Popinfo.getPopinfoId(this), new ProfileCallback() {
                            @Override
                            public void onSuccess(int statusCode, JSONObject jsonObject) {
                                if (statusCode < 500) {
                                    PrefsStore.setProfileLastUpdateTime(GeopopIntentService.this, System.currentTimeMillis());
                                } else {
                                    PrefsStore.setProfileLastUpdateTime(GeopopIntentService.this, 0L);
                                }

                                GeopopIntentService.sendDebugLog(GeopopIntentService.this, GeopopLog.formatProfileResponse(Popinfo.getPopinfoId(getApplicationContext()), statusCode, jsonObject == null ? "null" : String.valueOf(jsonObject.toString())));

                                if (jsonObject != null) {
                                    PrefsStore prefs = new PrefsStore(GeopopIntentService.this);
                                    prefs.prefs.edit().putString("profile", jsonObject.toString()).apply();

                                    startServiceWithAction("com.zalrotix.geopop.sdk.LOAD_PROFILE", null);
                                }
                                if (profileLatch != null) {
                                    profileLatch.countDown();
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                PrefsStore.setProfileLastUpdateTime(GeopopIntentService.this, 0L);

                                GeopopIntentService.sendDebugLog(getApplicationContext(), GeopopLog.formatProfileResponse(Popinfo.getPopinfoId(getApplicationContext()), -1, ""));
                                if (profileLatch != null) {
                                    profileLatch.countDown();
                                }
                            }
                        });
                    } else {
                        // If the Popinfo ID has gone since the interval check, the latch is
                        // released at once so the await below does not block.
                        profileLatch.countDown();
                    }

                    try {
                        profileLatch.await();
                    } catch (InterruptedException e) {
                        // noop
                    }
                }

                // Sent last, after the rule, segment and profile steps, forwarding this intent's
                // extras (place kind and app state from updateRules) to the main service.
                startServiceWithAction("com.zalrotix.geopop.sdk.CHECK_ECA", intent.getExtras());
                break;

            case "com.zalrotix.geopop.sdk.LOCAL_PUSH":
                // Row id of the notification to deliver; 0 when the extra is missing.
                long notificationId = intent.getLongExtra("INTENT_EXTRA_USER_NOTIFICATION_ID", 0L);

                // When no row matches, this empty UserNotification is still passed to the callback
                // and used for tracking.
                UserNotification notification = new UserNotification();
                if (this != null) {
                    String where = "_id = ? ";
                    String[] args = {String.valueOf(notificationId)};

                    // Looks the row up by _id with a bound argument and reads only the first
                    // match.
                    Cursor cursor = getContentResolver().query(GeopopProvider.getContentUri(this), null, where, args, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            notification = NotificationDatabase.fromCursor(cursor);
                        }
                        cursor.close();
                    }
                }

                try {
                    // The host's NotificationCallback class is built through its no-argument
                    // constructor; a null class raises NullPointerException, which, like
                    // instantiation failures, is swallowed and skips delivery and tracking.
                    Class notificationCallbackClass = GeopopHelper.getCallbackClass(this);
                    NotificationCallback callback = (NotificationCallback) notificationCallbackClass.newInstance();

                    if (callback != null) {
                        callback.send(this, notification);
                    } else {
                        break;
                    }

                    long ruleId = notification.getRuleId();

                    if (this != null) {
                        ArrayList<PopinfoEventItem> items = new ArrayList<>();
                        items.add(new PopinfoEventItem("ruleId", String.valueOf(ruleId)));
                        items.add(new PopinfoEventItem("nId", String.valueOf(notification.getNotificationId())));
                        items.add(new PopinfoEventItem("zalrotixUid", ZalrotixUid.getUid()));
                        // After delivery, a "geopop.receive" event records the rule id, the
                        // notification id and the SDK uid.
                        Popinfo.trackEvent(this, "geopop.receive", items);
                    }
                } catch (NullPointerException | InstantiationException | IllegalAccessException e) {
                    // noop
                }
                break;
            case "com.zalrotix.geopop.sdk.UPDATE_SEGMENT":
                updateSegments();
                break;
        }
    }

    /**
     * Starts this service with an action and no extras; a null context sends nothing.
     */
    private static void sendActionIntent(Context context, String action) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, GeopopIntentService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Broadcasts the message locally under the LOG action with extra EXTRA_LOG, only when the
     * application object is a GeopopApplication in debug mode; context must be non-null because
     * getApplicationContext is called on it.
     */
    static void sendDebugLog(Context context, String str) {
        if (context.getApplicationContext() instanceof GeopopApplication
                && (((GeopopApplication) context.getApplicationContext()).isDebug())) {
            Intent intent = new Intent("com.zalrotix.geopop.sdk.LOG");
            intent.putExtra("EXTRA_LOG", str);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            String TAG = GeopopIntentService.class.getName();
        }
    }

    /**
     * Starts UPDATE_RULES; this service uses placeKind and appState only by forwarding them with
     * CHECK_ECA.
     */
    public static void updateRules(Context context, PlaceKind placeKind, String appState) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, GeopopIntentService.class);
        intent.setAction("com.zalrotix.geopop.sdk.UPDATE_RULES");
        intent.putExtra("INTENT_EXTRA_ECA_PLACE_KIND", placeKind);
        intent.putExtra("INTENT_EXTRA_ECA_ACTION", appState);

        context.startService(intent);
    }

    public static void updateEcaRule(Context context) {
        if (context == null) {
            return;
        }

        sendActionIntent(context, "com.zalrotix.geopop.sdk.UPDATE_ECA");
    }

    /**
     * With rule ids, a successful or not-modified sync follows up with RE_CHECK_ECA for them and a
     * failed one tracks a sync error event.
     */
    public static void updateEcaRule(Context context, ArrayList<Integer> ecaRuleIds) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, GeopopIntentService.class);
        intent.setAction("com.zalrotix.geopop.sdk.UPDATE_ECA");
        intent.putIntegerArrayListExtra("INTENT_EXTRA_ECA_RULE_IDS", ecaRuleIds);

        context.startService(intent);
    }

    public static void updateSegmentRule(Context context) {
        if (context == null) {
            return;
        }

        sendActionIntent(context, "com.zalrotix.geopop.sdk.UPDATE_SEGMENT");
    }

    /**
     * Tracks a "geopop.eca.action" event at once, then schedules LOCAL_PUSH at the notification's
     * send time, a wall-clock epoch time in milliseconds under RTC_WAKEUP; the extra carries the
     * row id the LOCAL_PUSH handler queries.
     */
    public static void localPush(Context context, UserNotification notification) {
        if (context == null) {
            return;
        }

        long ruleId = notification.getRuleId();
        long actionId = notification.getActionId();
        if (context != null) {
            ArrayList<PopinfoEventItem> items = new ArrayList<>();
            items.add(new PopinfoEventItem("ruleId", String.valueOf(ruleId)));
            items.add(new PopinfoEventItem("actionId", String.valueOf(actionId)));
            items.add(new PopinfoEventItem("zalrotixUid", ZalrotixUid.getUid()));
            Popinfo.trackEvent(context, "geopop.eca.action", items);
        }

        Intent intent = new Intent(context, GeopopIntentService.class);

        intent.setAction("com.zalrotix.geopop.sdk.LOCAL_PUSH");
        intent.putExtra("INTENT_EXTRA_USER_NOTIFICATION_ID", notification.getId());

        // PendingIntent matching ignores extras, so with request code 0 and FLAG_CANCEL_CURRENT
        // each new local push replaces any earlier one still pending; only the latest stays
        // scheduled.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // API 23 and up uses setExactAndAllowWhileIdle so the alarm can fire in Doze; API 19 to 22
        // needs setExact because set became inexact there; on older versions set is exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    notification.getSendTime(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.getSendTime(), pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getSendTime(), pendingIntent);
        }

        long pushDate = notification.getSendTime();
        sendDebugLog(context, String.format(Locale.US, "%s [geopop] eca localpush intent: pushDate = %s", GeopopLog.getPrefix(), GeopopLog.formatTime(pushDate)));

    }
}
