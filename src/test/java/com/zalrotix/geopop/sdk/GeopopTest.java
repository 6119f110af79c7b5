/*
 * Checks the popinfo SDK's link to the geopop code, using the base test's app, run and
 * startedActions helpers: when the app counts as started by GeopopService, what registering a
 * popinfo id copies and starts, and that an airstamp uid is tracked once per value.
 */
package com.zalrotix.geopop.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.zalrotix.geopop.sdk.service.GeopopService;
import com.zalrotix.geopop.sdk.util.PrefsStore;
import com.zalrotix.geopop.sdk.util.ZalrotixUid;

import java.util.Collections;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.PopinfoTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GeopopTest extends PopinfoTest {
    @Test
    public void appStartedByGeopopServiceIsGeopopStarted() {
        assertFalse(GeopopUtil.isGeopopStarted(app));
        Robolectric.buildService(GeopopService.class).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, GeopopService.class);
        // The shadow ActivityManager now lists GeopopService as running, which is what
        // isGeopopStarted must see.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertTrue(GeopopUtil.isGeopopStarted(app));
    }

    @Test
    public void popinfoIdGoesToGeopopWithZalrotixUid() {
        run(PopinfoService.ACTION_GET_POPINFO_ID);
        // Getting the id, then registering the token; afterwards the id and the uid are in the
        // geopop store, UPDATE_SEGMENT was started and a register event was queued.
        run(PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        PrefsStore store = new PrefsStore(app);
        assertEquals(Popinfo.getPopinfoId(app), store.prefs.getString("popinfo_id", null));
        assertEquals(ZalrotixUid.get(), store.prefs.getString("zalrotix_uid", null));
        assertTrue(startedActions().contains("com.zalrotix.geopop.sdk.UPDATE_SEGMENT"));
        assertTrue(jp.quavalor.popinfo.sdk.common.PrefsStore.getString(app, "popinfo_events").contains("zalrotix.popinfoId.register"));
    }

    @Test
    public void airstampUidIsTrackedOnceUntilItChanges() {
        GeopopUtil.trackEventAirstampUid(app, "A1");
        GeopopUtil.trackEventAirstampUid(app, "A1");
        GeopopUtil.trackEventAirstampUid(app, "A2");
        String events = jp.quavalor.popinfo.sdk.common.PrefsStore.getString(app, "popinfo_events");
        // Splitting on the event name gives one more piece than there are matches: A1, A1, A2
        // should give two events, the repeated A1 skipped.
        assertEquals(2, events.split("airstamp.register").length - 1);
    }
}
