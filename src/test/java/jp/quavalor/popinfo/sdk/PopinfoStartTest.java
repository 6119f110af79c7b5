/*
 * Follows a first start of the app. Launching main with the opt-in not yet done must activate the
 * SDK and ask for a popinfo ID. The ID and token registration then run while the opt-in dialog is
 * still open. Messages may be fetched only after the user accepts. After each service run,
 * startedActions shows which action it chained next.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import jp.quavalor.popinfo.sdk.common.PrefsStore;

import localserver.LocalServer;
import localserver.PopinfoRoutes;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PopinfoStartTest extends PopinfoTest {
    private static final String GET_INFO = "jp.quavalor.popinfo.sdk.intent.GET_INFO";

    @Test
    public void appStartAsksOptInThenRegistersWithServer() {
        PrefsStore.putBoolean(app, "popinfo_opt_in_done", false); // a first start
        launchMain();
        assertTrue(PrefsStore.getFlag(app, "popinfo_active"));
        assertTrue(startedActions().contains(PopinfoService.ACTION_GET_POPINFO_ID));

        // the device registers while the opt-in question is still open
        run(PopinfoService.ACTION_GET_POPINFO_ID);
        // The ID the service stored must now name a device on the server, and the next started
        // action must be the token registration.
        String popinfoId = Popinfo.getPopinfoId(app);
        assertNotNull(PopinfoRoutes.DEVICES.get(popinfoId));
        assertEquals(PopinfoService.ACTION_REGISTER_GCM_TOKEN, startedActions().get(0));
        run(PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        assertTrue(PrefsStore.isRegistered(app));
        assertFalse(PrefsStore.getBoolean(app, "popinfo_c2dm_available"));
        assertEquals(GET_INFO, startedActions().get(0));
        run(GET_INFO);
        // Before the opt-in, GET_INFO must not post to the messages endpoint; REQUESTS records
        // each request as its method and path.
        assertFalse(LocalServer.REQUESTS.contains("POST /popinfo/messages"));

        // the opt-in comes first, before MainActivity's loading dialogs
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's follow-up on the main looper before push and the newly started
        // GET_INFO are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PopinfoSettingUtils.isPushEnabled(app));
        assertTrue(startedActions().contains(GET_INFO));
        run(GET_INFO);
        assertTrue(LocalServer.REQUESTS.contains("POST /popinfo/messages"));
    }
}
