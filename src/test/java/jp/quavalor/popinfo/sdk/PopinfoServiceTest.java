/*
 * Runs PopinfoService one action at a time. Each test sets preferences or database rows, runs an
 * action synchronously through run, then checks preferences, alarms, started services or the
 * device record on the local server. Most tests call register first, so the service has a popinfo
 * ID and a token the server holds. Services an action starts are only recorded, not run, so
 * chained actions are run explicitly.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import java.time.Duration;

import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.core.PopinfoDatabase;

import localserver.PopinfoRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class PopinfoServiceTest extends PopinfoTest {
    /**
     * The server-side JSON of this device, looked up by the popinfo ID the service stored. Uploads
     * from the service are checked here.
     */
    private JSONObject device() {
        return PopinfoRoutes.DEVICES.get(Popinfo.getPopinfoId(app));
    }

    @Test
    public void completeCheckStartsSdkWithItsDefaultsAndAlarms() {
        // Only popinfo_enabled is set. The complete check must fill in the defaults (sound on, a
        // get-info interval of 60), set the info and daily alarms, and start fetching a popinfo
        // ID.
        PrefsStore.putBoolean(app, "popinfo_enabled", true);
        run("jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK");
        assertTrue(PopinfoSettingUtils.isSoundEnabled(app));
        assertEquals(60, PopinfoSettingUtils.getGetInfoInterval(app));
        assertTrue(AlarmHelper.isAlarmSet(app, PopinfoService.GET_INFO_ALARM));
        assertTrue(AlarmHelper.isAlarmSet(app, PopinfoService.ACTION_DAILY_ALARM));
        assertTrue(startedActions().contains(PopinfoService.ACTION_GET_POPINFO_ID));
    }

    @Test
    public void locationAlarmSendsFixAndWaitsForServersTtl() throws Exception {
        register();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        run(PopinfoService.LOCATION_ALARM);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.0606);
        fix.setLongitude(141.3545);
        fix.setTime(1767225600000L);
        // The alarm time is read before the fix arrives; its change marks that the server has
        // answered.
        long before = PrefsStore.getLong(app, "popinfo_location_alarm_time");
        shadowOf(manager).simulateLocation(fix);
        // the alarm is set after the server's answer, a moment after the location is kept
        waitUntil(() -> PrefsStore.getLong(app, "popinfo_location_alarm_time") != before);
        // The fix reached the server's device record, and it is also kept locally with its time.
        assertEquals(141.3545, device().getJSONObject("location").getDouble("longitude"), 1e-9);
        Location latest = PopinfoUtils.getLatestLocation(app);
        assertEquals(43.0606, latest.getLatitude(), 1e-9);
        assertEquals(1767225600000L, latest.getTime());
        // standing still: the server's 900 s, longer than the 300 s interval
        long next = PrefsStore.getLong(app, "popinfo_location_alarm_time") - SystemClock.elapsedRealtime();
        assertTrue(next > 800000 && next <= 900000);
    }

    @Test
    public void tokenRegistrationWithoutNetworkIsRetriedLater() {
        PrefsStore.putString(app, "popinfo_id", "P1");
        PrefsStore.putBoolean(app, "popinfo_active", true);
        // With no active network, registration cannot reach the server. It must stay unregistered
        // and set an alarm under its own action to try again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run(PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        assertFalse(PrefsStore.isRegistered(app));
        assertTrue(AlarmHelper.isAlarmSet(app, PopinfoService.ACTION_REGISTER_GCM_TOKEN));
    }

    @Test
    public void dailyAlarmPrunesEndedRetryWindows() {
        SQLiteDatabase db = PopinfoDatabase.getDatabase(app);
        long now = System.currentTimeMillis();
        // Two windows are stored: one that ended a second ago and one still open for a minute. The
        // daily alarm must delete only the ended one, leaving 1 row.
        for (long[] window : new long[][] {{now - 2000, now - 1000}, {now - 1000, now + 60000}}) {
            ContentValues values = new ContentValues();
            values.put("start", window[0]);
            values.put("end", window[1]);
            db.insert("do_not_retry", null, values);
        }
        run(PopinfoService.ACTION_DAILY_ALARM);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "do_not_retry"));
        assertTrue(AlarmHelper.isAlarmSet(app, PopinfoService.ACTION_DAILY_ALARM));
    }

    @Test
    public void triggerListAndWhitelistComeFromServer() throws Exception {
        register();
        run(PopinfoService.ACTION_TRIGGER_LIST);
        run(PopinfoService.ACTION_WHITELIST);
        // The trigger list is stored as served; one value from the server's data is looked for in
        // it.
        assertTrue(PrefsStore.getString(app, "popinfo_trigger_list").contains("e2c56db5dffb48d2b060d0f5a71096e0"));
        assertTrue(device().has("whitelist"));
        // The whitelist action must leave its own alarm set for the next run.
        assertTrue(AlarmHelper.isAlarmSet(app, PopinfoService.ACTION_WHITELIST));
    }

    @Test
    public void timeStampKeepsClockOffset() {
        register();
        run(PopinfoService.ACTION_GET_TIME_STAMP);
        // The stored offset between the device and server clocks must be under a minute either
        // way, since the server runs on this machine.
        assertTrue(Math.abs(PrefsStore.getLong(app, "popinfo_time_offset")) < 60000);
        assertTrue(device().has("time"));
    }

    @Test
    public void eventSendEmptiesQueueIntoServer() throws Exception {
        register();
        run(PopinfoService.ACTION_CHECK_APP_ALIVE);
        // The next app-alive check must lie at least 207 hours ahead, less a second of slack: 207
        // × 3600000 = 745200000 ms.
        assertTrue(PrefsStore.getLong(app, "popinfo_next_app_alive") > SystemClock.elapsedRealtime() + 207 * 3600000L - 1000);
        run(PopinfoService.ACTION_EVENT_SEND);
        // Sending leaves an empty JSON array as the queue, and the app-alive event queued by the
        // check must reach the server.
        assertEquals("[]", PrefsStore.getString(app, "popinfo_events"));
        assertTrue(device().getJSONObject("events").getJSONArray("events").toString().contains("\"type\":\"_app.alive\""));
    }

    @Test
    public void statusChecksSendSettingsToServer() throws Exception {
        register();
        run(PopinfoService.ACTION_CHECK_USER_STATUS);
        assertTrue(device().getJSONObject("status").getBoolean("enabled"));
        run(PopinfoService.ACTION_CHECK_UPDATE_STATUS);
        // The update check stores the app version, expected as 1.
        assertEquals(1, PrefsStore.getInt(app, "popinfo_app_version"));
        PrefsStore.putInt(app, "popinfo_updated_api_version", 2);
        run(PopinfoService.ACTION_SEND_API_VERSION_CHANGED);
        // After 2 was stored as the updated API version, the server must receive api_version 3.
        assertEquals(3, device().getJSONObject("version").getInt("api_version"));
        // The alarm status check must leave the update-status alarm set.
        run(PopinfoService.ACTION_CHECK_ALARM_STATAUS);
        assertTrue(AlarmHelper.isAlarmSet(app, PopinfoService.ACTION_CHECK_UPDATE_STATUS));
    }

    @Test
    public void startActivityStartsOnlyOwnActivities() {
        // An activity of another package, passed in EXTRA_ACTIVITY, must not be started.
        Intent other = new Intent().setComponent(new ComponentName("com.example.other", "com.example.other.Main"));
        run(new Intent(app, PopinfoService.class).setAction(PopinfoService.START_ACTIVITY).putExtra(PopinfoService.EXTRA_ACTIVITY, other));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void synchronizeFromAnotherAppTakesFixToo() {
        PrefsStore.putBoolean(app, "popinfo_location_enabled", true);
        long time = SystemClock.elapsedRealtime();
        // The intent carries the hash that ResourceHelper computes from package and time, as a
        // real sender would. With location_received set, the service must start a location run
        // marked with synchronize.
        run(new Intent(app, PopinfoService.class).setAction("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE").putExtra("package", "com.example.other")
                .putExtra("time", time).putExtra("hash", ResourceHelper.createHash(app, "com.example.other", time)).putExtra("location_received", true));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PopinfoService.LOCATION_ALARM, started.getAction());
        assertTrue(started.getBooleanExtra("synchronize", false));
    }

    @Test
    public void toastShowsMessage() {
        run(new Intent(app, PopinfoService.class).setAction(PopinfoService.TOAST).putExtra("msg", "hello"));
        // The toast may appear after run returns, so the test waits for it before reading its
        // text.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
