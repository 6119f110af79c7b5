/*
 * Runs GeopopIntentService against the local server and checks what each action stores and starts
 * next. Each test calls a static helper that starts the service, pops that intent with started()
 * and hands it to runGeopop, then reads preferences, files, the server's requests and the next
 * started intents. Covered are the eca download and its repeat, a local push reaching the app's
 * callback through an alarm, rule updates, popinfo segments and the debug log.
 */
package com.zalrotix.geopop.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.zalrotix.geopop.sdk.GeopopUtil;
import com.zalrotix.geopop.sdk.callback.NotificationCallback;
import com.zalrotix.geopop.sdk.db.GeopopProvider;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.model.placekind.PlaceKind;
import com.zalrotix.geopop.sdk.util.PrefsStore;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


import jp.quavalor.popinfo.sdk.PopinfoTest;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class GeopopIntentServiceTest extends PopinfoTest {
    /** The app's notification callback in these tests. */
    public static class RecordingCallback implements NotificationCallback {
        /**
         * Static, so whatever instance receives send adds to the list the test reads; it outlives
         * a test, so that test clears it first.
         */
        static final List<UserNotification> SENT = new ArrayList<>();

        @Override
        public void send(Context context, UserNotification notification) {
            SENT.add(notification);
        }
    }

    @Before
    public void registeredWithPopinfo() {
        // Every test starts with popinfo id P1 in the default preferences; the profile test
        // expects it back as the profile's uid.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("popinfo_id", "P1").commit();
    }

    /** Runs GeopopIntentService with the intent, as Android hands it over. */
    static void runGeopop(Intent intent) {
        // onHandleIntent is called directly, so the work runs on the test thread and is done when
        // this returns.
        Robolectric.buildIntentService(GeopopIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent started() {
        // Each call takes the next intent off the started-service queue, so calls must follow the
        // order the intents were started in.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void ecaIsDownloadedThenNotModified() throws Exception {
        GeopopUtil.updateEca(app);
        runGeopop(started());
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("eca.json").toPath())).contains("\"rules\""));
        // After the download the segment update and the eca load were started, in that order.
        assertEquals(Arrays.asList("com.zalrotix.geopop.sdk.UPDATE_SEGMENT", "com.zalrotix.geopop.sdk.LOAD_ECA"), startedActions());

        GeopopIntentService.updateEcaRule(app, new ArrayList<>(Arrays.asList(1, 2)));
        runGeopop(started());
        Intent recheck = started();
        assertEquals("com.zalrotix.geopop.sdk.RE_CHECK_ECA", recheck.getAction());
        assertEquals(Arrays.asList(1, 2), recheck.getIntegerArrayListExtra("INTENT_EXTRA_ECA_RULE_IDS"));
        // Two GETs for the rule file: one for the first update and one for the rule update with
        // ids 1 and 2, which then starts a re-check carrying those ids.
        assertEquals(2, LocalServer.REQUESTS.stream().filter("GET /eca/1.0/rocketbox.json"::equals).count());
        assertTrue(new PrefsStore(app).prefs.getLong("eca_last_update_time", 0) > 0);
    }

    @Test
    public void localPushRowReachesAppsCallback() {
        RecordingCallback.SENT.clear();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("GEOPOP_NOTIFICATION_CALLBACK_CLASS", RecordingCallback.class.getName());
        ContentValues row = new ContentValues();
        row.put("type", "localpush");
        row.put("rule_id", 1);
        row.put("action_id", 11);
        row.put("notification_id", 5);
        // One minute ahead; the alarm must be set for exactly this send time.
        row.put("send_time", System.currentTimeMillis() + 60000);
        app.getContentResolver().insert(GeopopProvider.getContentUri(app), row);
        UserNotification notification = GeopopUtil.getUserNotifications(app).get(0);
        assertEquals(1, GeopopUtil.getUnreadGeopopCount(app));

        GeopopIntentService.localPush(app, notification);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(notification.getSendTime(), alarm.getTriggerAtMs());
        // The alarm's saved intent is run as if it fired, reaching the callback with action id 11
        // and queueing a geopop.receive event.
        runGeopop(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(11, RecordingCallback.SENT.get(0).getActionId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("popinfo_events", "").contains("geopop.receive"));
    }

    @Test
    public void updateRulesFetchesAndSavesProfileBeforeCheckingRules() throws Exception {
        GeopopIntentService.updateRules(app, PlaceKind.GEO_POINT, "foreground");
        runGeopop(started());
        assertEquals("P1", new JSONObject(new PrefsStore(app).prefs.getString("profile", null)).getString("uid"));
        // The three started() calls run left to right, so the list holds the next three intents in
        // start order: eca, segment, then profile loads, followed by the check sent to
        // GeopopService.
        assertEquals(Arrays.asList("com.zalrotix.geopop.sdk.LOAD_ECA", "com.zalrotix.geopop.sdk.LOAD_SEGMENT",
                "com.zalrotix.geopop.sdk.LOAD_PROFILE"), Arrays.asList(started().getAction(), started().getAction(), started().getAction()));
        Intent check = started();
        assertEquals("com.zalrotix.geopop.sdk.CHECK_ECA", check.getAction());
        assertEquals(PlaceKind.GEO_POINT, check.getSerializableExtra("INTENT_EXTRA_ECA_PLACE_KIND"));
        assertEquals(GeopopService.class.getName(), check.getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void segmentUpdateHandsPopinfoSegmentsToMainService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("popinfo_segments", "{\"area\":[\"sapporo\"]}").commit();
        GeopopIntentService.updateSegmentRule(app);
        runGeopop(started());
        assertEquals(Arrays.asList("com.zalrotix.geopop.sdk.LOAD_SEGMENT"), startedActions());
        // The stored segment is Base64 of a Java-serialized ArrayList of HashMaps; the "area"
        // value sapporo comes back under the key segment.
        byte[] segment = Base64.decode(new PrefsStore(app).prefs.getString("segment", ""), Base64.DEFAULT);
        ArrayList<HashMap<String, String>> segments = (ArrayList<HashMap<String, String>>) new ObjectInputStream(new ByteArrayInputStream(segment)).readObject();
        assertEquals("sapporo", segments.get(0).get("segment"));
    }

    @Test
    public void debugAppGetsGeopopLog() {
        final List<String> log = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.add(intent.getStringExtra(GeopopUtil.EXTRA_LOG));
            }
        }, new IntentFilter(GeopopUtil.ACTION_LOG));
        // Debug mode makes the service broadcast its log lines locally.
        GeopopUtil.setDebag(app, true);
        GeopopIntentService.updateEcaRule(app);
        runGeopop(started());
        // Local broadcasts are delivered through the main looper, so it is idled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.get(0).endsWith("[geopop] eca update start"));
        assertTrue(log.get(1).endsWith("[geopop] eca update success"));
    }
}
