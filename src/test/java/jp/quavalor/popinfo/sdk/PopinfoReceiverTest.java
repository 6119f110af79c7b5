/*
 * Checks that broadcasts start PopinfoService actions and set alarms only while popinfo_active is
 * set. Each broadcast is delivered and the main looper idled before anything is checked.
 * startedActions drains the services started since its last call, so each list holds only what the
 * broadcasts of that test started.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.junit.Test;

public class PopinfoReceiverTest extends PopinfoTest {
    /**
     * Robolectric queues delivery on the main looper, and idling it runs the receivers now, so the
     * checks that follow see their effects.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRearmsAlarms() {
        // register drains the services its own runs started, so the list checked below holds only
        // what the boot broadcast started.
        register();
        PrefsStore.putBoolean(app, "popinfo_active", true);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The order counts: the daily alarm action must be started before the app-alive check.
        assertEquals(Arrays.asList(PopinfoService.ACTION_DAILY_ALARM, PopinfoService.ACTION_CHECK_APP_ALIVE), startedActions());
        // After boot all six alarms must be set, not only the two whose actions were started.
        for (String alarm : new String[] {PopinfoService.ACTION_DAILY_ALARM, PopinfoService.GET_INFO_ALARM, PopinfoService.LOCATION_ALARM,
                PopinfoService.ACTION_WIFI_SCAN, "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK", PopinfoService.ACTION_CHECK_APP_ALIVE}) {
            // The action is the assertion message, so a failure names the alarm that is missing.
            assertTrue(alarm, AlarmHelper.isAlarmSet(app, alarm));
        }
    }

    @Test
    public void inactiveSdkIgnoresBroadcasts() {
        // Without popinfo_active and without register, neither broadcast may start a service or
        // schedule any alarm.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
        assertTrue(startedActions().isEmpty());
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void systemBroadcastsReachService() {
        PrefsStore.putBoolean(app, "popinfo_active", true);
        broadcast(new Intent("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE").putExtra("package", "com.example.other"));
        broadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=guide"));
        List<String> actions = startedActions();
        // Only three of the four broadcasts start the service, in this order. The install referrer
        // starts nothing and is instead queued in popinfo_events with its referrer string.
        assertEquals(Arrays.asList("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE", PopinfoService.ACTION_WIFI_SCAN_RESULTS,
                PopinfoService.ACTION_BLUETOOTH_STATE_CHANGED), actions);
        assertTrue(PrefsStore.getString(app, "popinfo_events").contains("utm_source=guide"));
    }
}
