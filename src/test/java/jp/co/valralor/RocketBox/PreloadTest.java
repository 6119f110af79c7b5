/*
 * Covers tapping a preload link on MainActivity's start page. The first tap downloads the zip,
 * unpacks it under preload and starts WebActivity on its index page, and a later tap sends only
 * HEAD before reopening the saved copy. Without network a toast appears and nothing starts. With
 * too little free space the app warns, and nothing is saved in internal or external storage. Back
 * on MainActivity removes preloaded contents and temporary files but keeps the template.
 */
package jp.co.valralor.RocketBox;

import static jp.co.valralor.RocketBox.OfflineCacheTest.saved;
import static jp.co.valralor.RocketBox.OfflineCacheTest.waitForDialogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.io.File;
import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** A preload link of the start page (ContentDownloadTask), and Back on MainActivity. */
public class PreloadTest extends AppTest {
    private static final String LINK = "http://127.0.0.1:18080/preload/history";

    @Test
    public void linkDownloadsOpensFirstPageAndNextTimeUsesTheCache() {
        MainActivity main = launchMain().get();
        // Gives the files directory free space so the download can go ahead.
        ShadowStatFs.registerStats(main.getFilesDir(), 100000, 100000, 100000);
        tapLink(main, LINK);
        waitForDialogs();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The saved copy is opened at its index page as a file URL.
        assertEquals("file://" + new File(saved("history"), "index.html"), web.getStringExtra("url"));
        assertTrue(new File(saved("history"), "pages/1878.html").exists());
        assertTrue(LocalServer.REQUESTS.contains("GET /preload/history.zip"));

        // Clearing the log lets the second tap be checked request by request.
        LocalServer.REQUESTS.clear();
        tapLink(main, LINK);
        waitForDialogs();
        assertEquals(web.getStringExtra("url"), shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        // Exactly one HEAD request, so the zip is not downloaded again.
        assertEquals(List.of("HEAD /preload/history.zip"), LocalServer.REQUESTS);
    }

    @Test
    public void withoutNetworkTheLinkToastsNoNetwork() {
        MainActivity main = launchMain().get();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapLink(main, LINK);
        waitForDialogs();
        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // No activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withTooLittleSpaceNothingIsSaved() {
        MainActivity main = launchMain().get();
        // Unlike the first test, no free space is registered for StatFs, and external storage is
        // reported as mounted; the final check looks there too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tapLink(main, LINK);
        // waitUntil retries until an alert is showing with the capacity_shortage message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && main.getString(R.string.capacity_shortage).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Accepting the alert leads to the not_capacity toast with nothing kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialogs();
        assertEquals(main.getString(R.string.not_capacity), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("history").exists());
        assertFalse(new File(main.getExternalCacheDir(), "preload/history-en").exists());
    }

    @Test
    public void backDeletesPreloadedContentsAndTemporaryFiles() throws Exception {
        MainActivity main = launchMain().get();
        assertTrue(new File(saved("history"), "pages").mkdirs());
        File tmp = new File(main.getFilesDir(), "tmp_upload");
        // A temporary file of the kind Back has to delete.
        assertTrue(tmp.createNewFile());
        main.onBackPressed();
        assertFalse(new File(main.getFilesDir(), "preload").exists());
        assertFalse(tmp.exists());
        // The template is kept.
        assertTrue(new File(main.getFilesDir(), "template-en/index.html").exists());
    }
}
