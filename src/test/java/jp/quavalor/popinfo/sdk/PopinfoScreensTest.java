/*
 * Walks the settings screen end to end. The settings button of PopinfoList starts PopinfoSettings,
 * which is built from the very intent the list started. Its preferences are then checked: which
 * location sources are offered, push off cancelling the info alarm, and the interval refusing 0.
 * Last, the back button must open the app's main activity and finish settings.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import java.util.Arrays;

import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.ui.LocationSourcePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PopinfoScreensTest extends PopinfoTest {
    @Test
    public void listOpensSettingsWhichChangeSdkAndGoBackToMain() {
        register();
        // An info alarm is set by hand so that turning push off has something to cancel.
        AlarmHelper.setAlarm(app, 1000, PopinfoService.GET_INFO_ALARM);
        PopinfoList list = Robolectric.buildActivity(PopinfoList.class).setup().get();
        list.findViewById(R.id.popinfo_imgbtn_settings).performClick();
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        PopinfoSettings settings = Robolectric.buildActivity(PopinfoSettings.class, settingsIntent).setup().get();

        LocationSourcePreference sources = (LocationSourcePreference) settings.findPreference("popinfo_location_mode");
        // the app does not ask for Bluetooth
        assertEquals(Arrays.asList("network", "gps", "wifi"), Arrays.asList(sources.getEntryValues()).stream().map(String::valueOf).toList());
        Preference push = settings.findPreference("popinfo_enabled");
        // The change listener is called directly, as the framework would call it on a toggle;
        // false turns push off.
        push.getOnPreferenceChangeListener().onPreferenceChange(push, false);
        assertFalse(AlarmHelper.isAlarmSet(app, PopinfoService.GET_INFO_ALARM));
        Preference interval = settings.findPreference("popinfo_getinfo_interval");
        // The listener returns false for 0, so Android keeps the old value, and an input-error
        // toast is shown.
        assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "0"));
        assertEquals(app.getString(R.string.popinfo_input_error), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.popinfo_imgbtn_back).performClick();
        // Back opens the main activity by its explicit class name and finishes settings, rather
        // than returning to the list.
        assertEquals("jp.co.valralor.RocketBox.MainActivity", shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
