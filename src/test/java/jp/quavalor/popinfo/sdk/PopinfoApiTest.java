/*
 * Exercises the public popinfo SDK calls against the local server's popinfo routes. It covers the
 * broadcast of the popinfo id after registration, the async helpers that fetch messages and look
 * up counts and URLs, and segments sent to the server and read back. It also covers the interval
 * setters' validation and event tracking. Tests that need a popinfo id or server data call
 * register first; the last test does not, and it checks that no id exists.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

import localserver.PopinfoRoutes;

import org.junit.Test;

public class PopinfoApiTest extends PopinfoTest {
    @Test
    public void registeredReceiverGetsPopinfoIdUntilUnregistered() {
        final List<String> got = new ArrayList<>();
        // The receiver is registered before register so the id broadcast is not missed.
        Popinfo.registerReceiver(app, new PopinfoLocalBroadcastReceiver() {
            @Override
            public void onGotPopinfoId(String popinfoId) {
                got.add(popinfoId);
            }
        });
        register();
        // Local broadcasts arrive through the main looper, so it is idled before got is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Popinfo.getPopinfoId(app)), got);
        Popinfo.unregisterReceiver(app);
        // Clearing the stored server id makes the next token registration run again and broadcast
        // an id, which the unregistered receiver must not receive.
        PrefsStore.putString(app, "popinfo_server_registered_id", null);
        run(PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }

    @Test
    public void asyncUtilsFetchAndCountMessages() {
        register();
        final List<Object> results = new ArrayList<>();
        // updateMessages reports true once fetched; the two later calls finish in any order, so
        // their results are checked with contains rather than by index.
        PopinfoUtilsAsync.updateMessages(app, results::add);
        waitUntil(() -> results.size() == 1);
        PopinfoUtilsAsync.getUnreadMessagesCount(app, results::add);
        PopinfoUtilsAsync.getUrlFromId(app, 1001, results::add);
        waitUntil(() -> results.size() == 3);
        assertEquals(true, results.get(0));
        assertTrue(results.contains(2));
        assertTrue(results.contains("http://127.0.0.1:18080/spots/101.html"));
    }

    @Test
    public void segmentsGoToServerAndBack() throws Exception {
        register();
        assertTrue(PopinfoUtils.setSegments(app, "area", new String[] {"sapporo"}));
        // The server's device record, keyed by popinfo id, holds the sent segments.
        assertEquals("sapporo", PopinfoRoutes.DEVICES.get(Popinfo.getPopinfoId(app)).getJSONObject("segments").getJSONArray("segments").get(0));
        assertEquals("sapporo", PopinfoUtils.getSegments(app).get(0).get("segment"));
        // An empty array clears the area's segments, yet getSegmentsAll still lists the area with
        // an empty segment value.
        PopinfoUtils.setSegments(app, "area", new String[0]);
        assertTrue(PopinfoUtils.getSegments(app).isEmpty());
        assertEquals("", PopinfoUtils.getSegmentsAll(app).get(0).get("segment"));
    }

    @Test
    public void settingRulesAndEventTracking() {
        // An interval of 0 is refused and 30 accepted; a Bluetooth scan interval of 30 is refused,
        // so the value stays 300.
        assertFalse(PopinfoSettingUtils.setGetInfoInterval(app, 0));
        assertTrue(PopinfoSettingUtils.setGetInfoInterval(app, 30));
        assertEquals(30, PopinfoSettingUtils.getGetInfoInterval(app));
        assertFalse(PopinfoSettingUtils.setBluetoothScanInterval(app, 30));
        assertEquals(300, PopinfoSettingUtils.getBluetoothScanInterval(app));
        // without POPINFO_USES_EVENT_TRACKING_METHOD the app cannot turn tracking off
        PopinfoSettingUtils.setEventTrackingEnabled(app, false);
        // Events are queued in prefs under popinfo_events, with each item's JSON escaped inside
        // the stored string.
        assertTrue(Popinfo.trackEvent(app, "guide.open", Collections.singletonList(new PopinfoEventItem("spot", "101"))));
        assertTrue(PrefsStore.getString(app, "popinfo_events").contains("{\\\"spot\\\":\\\"101\\\"}"));
        // No register call was made, so there is no popinfo id, yet the event was still tracked.
        assertNull(Popinfo.getPopinfoId(app));
    }
}
