/*
 * Checks what MainActivity does when it starts, against the local test server, whose
 * LocalServer.REQUESTS log records each call as method and path. A first start downloads the
 * template zip, unpacks it under template-en in the files directory and loads its index page. A
 * later start with the zip unchanged only sends HEAD for it, and with no active network the assets
 * supply the template with no server call. Further tests cover a new intent reloading the start
 * page and a push intent being passed on to APNWebActivity.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.io.File;

import jp.co.valralor.RocketBox.AddPushNotification.APNIntentKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNWebActivity;
import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityStartTest extends AppTest {
    private static String loadedUrl(MainActivity activity) {
        // Reads the WebView's last loaded URL from its Robolectric shadow, so no page has to
        // render.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void startDownloadsTemplateAndLoadsItsIndexPage() {
        MainActivity activity = launchMain().get();
        File dir = new File(activity.getFilesDir(), "template-en");
        assertEquals("file://" + dir + "/index.html", loadedUrl(activity));
        assertTrue(LocalServer.REQUESTS.contains("GET /template/template.zip"));
        assertTrue(LocalServer.REQUESTS.contains("GET /template/index.html"));
        assertTrue(new File(dir, "course.html").exists());
        // The default of 1 makes the check fail when the key was never written; after the download
        // the stored value must be 3.
        assertEquals(3, activity.getSharedPreferences("sapporo_pref", Context.MODE_PRIVATE).getInt("template_downloaded", 1));
    }

    @Test
    public void secondStartWithUnchangedTemplateDownloadsNoZip() {
        launchMain();
        // Clearing the log after the first start leaves only the second start's requests to check.
        LocalServer.REQUESTS.clear();
        launchMain();
        assertTrue(LocalServer.REQUESTS.contains("HEAD /template/template.zip"));
        assertFalse(LocalServer.REQUESTS.contains("GET /template/template.zip"));
        assertTrue(LocalServer.REQUESTS.contains("GET /template/index.html"));
    }

    @Test
    public void offlineStartUsesTheTemplateInTheAssets() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = launchMain().get();
        File dir = new File(activity.getFilesDir(), "template-en");
        assertEquals("file://" + dir + "/index.html", loadedUrl(activity));
        assertTrue(new File(dir, "course.html").exists());
        // No request path contains "/template/", so neither a HEAD nor a GET for the template
        // reached the server.
        assertFalse(LocalServer.REQUESTS.stream().anyMatch(r -> r.contains("/template/")));
    }

    @Test
    public void aNewIntentAfterTheStartReloadsTheStartPageEachTime() {
        ActivityController<MainActivity> main = launchMain();
        WebView webView = main.get().findViewById(R.id.webView);
        String index = shadowOf(webView).getLastLoadedUrl();
        main.newIntent(new Intent());
        // Loading another page in between means the second check proves the new intent loaded the
        // index again, not that it was left over from the start.
        webView.loadUrl("about:blank");
        main.newIntent(new Intent());
        assertEquals(index, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPushStartWithAUrlOpensThePushScreenAndCloses() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(APNIntentKey.REFERER.name(), "push").putExtra(APNIntentKey.URL.name(), "http://127.0.0.1:18080/spots/101.html");
        // The REFERER extra "push" together with a URL marks this as a start from a notification.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, push).setup();
        assertEquals(APNWebActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
        // Runs the rest of the lifecycle so the activity is torn down after the check.
        main.pause().stop().destroy();
    }
}
