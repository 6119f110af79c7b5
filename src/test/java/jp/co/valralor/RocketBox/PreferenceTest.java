/*
 * Tests PreferenceActivityEx as opened from MainActivity's menu: the cache size summary, deleting
 * all caches through clear_cache, and signing out of a service by tapping its item. openSettings
 * launches the main screen, selects the menu item and builds the settings activity from the intent
 * that started it. tap clicks the list row that holds a given preference.
 */
package jp.co.valralor.RocketBox;

import static jp.co.valralor.RocketBox.OfflineCacheTest.confirm;
import static jp.co.valralor.RocketBox.OfflineCacheTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The settings screen from MainActivity's Preference menu. */
public class PreferenceTest extends AppTest {
    private static PreferenceActivityEx openSettings() {
        MainActivity main = launchMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(2)); // MENU_PREFERENCE
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks the menu started the settings screen before building it from that same intent.
        assertEquals(PreferenceActivityEx.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PreferenceActivityEx.class, intent).setup().get();
    }

    private static void tap(PreferenceActivityEx settings, String key) {
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares by identity with the Preference found by key, so the clicked row is the one
            // backed by that object; if no row matches, nothing is clicked.
            if (rows.getItem(i) == settings.findPreference(key)) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
    }

    @Test
    public void showsTheCacheSizeAndDeletesAllCache() throws Exception {
        assertTrue(saved("history").mkdirs());
        try (RandomAccessFile file = new RandomAccessFile(new File(saved("history"), "index.html"), "rw")) {
            // 3 * 1024 * 1024 / 2 is 1572864 bytes, exactly 1.5 times 1024 * 1024, which the
            // summary shows as "1.50MB".
            file.setLength(3 * 1024 * 1024 / 2);
        }
        PreferenceActivityEx settings = openSettings();
        assertEquals("1.50MB", settings.findPreference("cache_size").getSummary());
        tap(settings, "clear_cache");
        // The confirmation dialog is accepted through OfflineCacheTest's helper.
        confirm();
        assertFalse(saved("history").exists());
        // The summary is refreshed after the deletion.
        assertEquals("0MB", settings.findPreference("cache_size").getSummary());
    }

    @Test
    public void tappingASignedInServiceSignsOut() {
        // The default preferences mark the service as signed in with a stored user name, which the
        // item shows as its summary.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("weibo", true).putString("weibo_user", "sapporo_taro").commit();
        PreferenceActivityEx settings = openSettings();
        assertEquals("sapporo_taro", settings.findPreference("weibo_login").getSummary());
        tap(settings, "weibo_login");
        assertEquals(settings.getString(R.string.not_signed_in), settings.findPreference("weibo_login").getSummary());
        // Signing out clears the flag as well as the summary.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("weibo", false));
    }
}
