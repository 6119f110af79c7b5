/*
 * Exercises the offline cache screens reached from MainActivity's menu. OfflineCacheCategoryList
 * lists categories from an XML list saved as offline_cache_en.xml, and OfflineCacheList shows each
 * cache with a status and a download or delete button. Helpers open the screens, read a row's
 * status and tap its button, waiting on Robolectric's record of shown dialogs until the app's
 * progress and confirmation dialogs have closed. Downloads unpack into preload/<name>-en, and
 * statuses are checked after downloads, deletes and a server file being made newer. PreferenceTest
 * and PreloadTest reuse confirm, saved and waitForDialogs.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The offline cache from MainActivity's "cache" menu: categories, status, download, delete, update. */
public class OfflineCacheTest extends AppTest {
    /**
     * The category screen built by openCategory, kept so a test can later use its own menu.
     */
    private OfflineCacheCategoryList categories;

    /** Room on internal storage (StatFs reports nothing free unless told). */
    @Before
    public void freeSpace() {
        // Registers 100000 total, free and available blocks for the files directory.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
    }

    /** Waits until the app's tasks have closed every dialog they showed. */
    static void waitForDialogs() {
        // getShownDialogs keeps every dialog shown during the test, so the wait ends only when
        // none of them is still showing; with no dialogs at all it passes at once.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    static void confirm() {
        // The positive button of the most recent alert dialog, which in the callers is a
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialogs();
    }

    static File saved(String name) {
        // Each cache is saved under preload with "-en" added to its name, so saved("history") is
        // preload/history-en in the files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "preload/" + name + "-en");
    }

    /** Menu "cache" on MainActivity, then the category at the given row. */
    private OfflineCacheList openCategory(int row) {
        MainActivity main = launchMain().get();
        // Drops activities started during launch so nextStarted returns the one the menu item
        // starts.
        shadowOf(main).clearNextStartedActivities();
        main.onOptionsItemSelected(new RoboMenuItem(3)); // MENU_OFFLINECACHE
        categories = Robolectric.buildActivity(OfflineCacheCategoryList.class, nextStarted(main)).setup().get();
        ((ListView) categories.findViewById(R.id.listView)).performItemClick(null, row, row);
        // The row click starts OfflineCacheList, and its intent is taken from the category
        // screen's shadow.
        return openList(shadowOf(categories).getNextStartedActivity());
    }

    private static OfflineCacheList openList(Intent intent) {
        OfflineCacheList list = Robolectric.buildActivity(OfflineCacheList.class, intent).setup().get();
        // Waits for any dialog the list showed on opening to close before statuses are read.
        waitForDialogs();
        return list;
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // getView without a view to reuse builds a fresh row from the adapter's current data, so
        // the status read is never from a stale row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String status(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.statusText)).getText().toString();
    }

    /** Taps the row's button: download (waiting for it) or delete (and confirms). */
    private static void tapButton(Activity activity, int position) {
        row(activity, position).findViewById(R.id.button).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the download case is told apart by its
        // own class. Any other latest dialog is taken as the delete confirmation.
        if (ShadowDialog.getLatestDialog() instanceof ProgressDialog) {
            waitForDialogs();
        } else {
            confirm();
        }
    }

    @Test
    public void cacheMenuListsCategoriesAndTheStatusOfEachCache() {
        OfflineCacheList list = openCategory(0);
        // Two categories come from the saved list; row 0 is "Sightseeing".
        assertEquals(2, ((ListView) categories.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(new File(list.getFilesDir(), "offline_cache_en.xml").exists());
        assertEquals("Sightseeing", ((TextView) list.findViewById(R.id.subTitleText)).getText().toString());
        assertEquals("History of Sapporo", ((TextView) row(list, 0).findViewById(R.id.cacheName)).getText().toString());
        // HEAD requests for both zips show the list asked the server about each cache in the
        // category.
        assertTrue(LocalServer.REQUESTS.contains("HEAD /preload/history.zip"));
        assertTrue(LocalServer.REQUESTS.contains("HEAD /preload/market.zip"));
        assertTrue(status(list, 1).endsWith(list.getString(R.string.non_downloaded)));
    }

    @Test
    public void downloadOneThenDeleteIt() {
        OfflineCacheList list = openCategory(0);
        // With nothing saved the button downloads; the second tap on the same row deletes, after a
        // confirmation.
        tapButton(list, 0);
        assertTrue(new File(saved("history"), "pages/1869.html").exists());
        assertTrue(status(list, 0).endsWith(list.getString(R.string.downloaded)));
        // Only the tapped cache is saved.
        assertFalse(saved("market").exists());

        tapButton(list, 0);
        assertFalse(saved("history").exists());
        assertTrue(status(list, 0).endsWith(list.getString(R.string.non_downloaded)));
    }

    @Test
    public void downloadAllThenDeleteAllCache() {
        OfflineCacheList list = openCategory(0);
        // Item 0 of the list's menu downloads every cache of this category; odori, which is
        // outside it, stays unsaved.
        list.onOptionsItemSelected(new RoboMenuItem(0));
        waitForDialogs();
        assertTrue(new File(saved("history"), "index.html").exists());
        assertTrue(new File(saved("market"), "index.html").exists());
        assertFalse(saved("odori").exists());

        // Item 0 of the category screen's menu deletes all caches after confirmation, removing the
        // preload directory itself.
        categories.onOptionsItemSelected(new RoboMenuItem(0));
        confirm();
        assertFalse(new File(list.getFilesDir(), "preload").exists());
    }

    @Test
    public void offlineTheSavedListOpensEvenWithAByteOrderMark() throws Exception {
        MainActivity main = launchMain().get();
        shadowOf(main).clearNextStartedActivities();
        main.onOptionsItemSelected(new RoboMenuItem(3)); // MENU_OFFLINECACHE, online: the list is saved
        // Takes the started intent off the queue so the later call sees only the offline start.
        nextStarted(main);
        Path xml = new File(main.getFilesDir(), "offline_cache_en.xml").toPath();
        byte[] saved = Files.readAllBytes(xml);
        // copyOf puts the three BOM bytes in front and pads with zeros; arraycopy then fills the
        // rest with the saved file starting at index 3.
        byte[] withBom = Arrays.copyOf(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, 3 + saved.length);
        System.arraycopy(saved, 0, withBom, 3, saved.length);
        Files.write(xml, withBom); // as a server that sends a BOM leaves it
        // With the network gone, the second menu call has to use the saved file, which now starts
        // with the BOM.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.onOptionsItemSelected(new RoboMenuItem(3));
        Intent intent = nextStarted(main);
        categories = Robolectric.buildActivity(OfflineCacheCategoryList.class, intent).setup().get();
        // Both categories are still read despite the BOM.
        assertEquals(2, ((ListView) categories.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void serverFileChangeShowsUpdateAvailable() throws Exception {
        OfflineCacheList list = openCategory(0);
        tapButton(list, 0);
        // The server's own copy of a page inside the downloaded cache.
        File page = new File(LocalServer.start().data("preload/history"), "pages/1878.html");
        long mtime = page.lastModified();
        try {
            // The page's grandparent is preload/history. Setting the page 60000 ms, one minute,
            // past the time LocalServer.lastModified gives for that directory makes the server
            // copy newer than the one saved.
            page.setLastModified(LocalServer.lastModified(page.getParentFile().getParentFile()) + 60000);
            // Reopening the list with its own intent checks every cache again.
            list = openList(list.getIntent());
            assertTrue(status(list, 0).endsWith(list.getString(R.string.update_available)));
            // market, which was never downloaded, keeps its status.
            assertTrue(status(list, 1).endsWith(list.getString(R.string.non_downloaded)));
        } finally {
            // Restores the time so later tests see the server files unchanged.
            page.setLastModified(mtime);
        }
    }
}
