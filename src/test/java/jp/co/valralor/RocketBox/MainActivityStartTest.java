package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import java.io.File;

import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityStartTest extends AppTest {
    private static String loadedUrl(MainActivity activity) {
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
        assertEquals(3, activity.getSharedPreferences("sapporo_pref", Context.MODE_PRIVATE).getInt("template_downloaded", 1));
    }

    @Test
    public void secondStartWithUnchangedTemplateDownloadsNoZip() {
        launchMain();
        LocalServer.REQUESTS.clear();
        launchMain();
        assertTrue(LocalServer.REQUESTS.contains("HEAD /template/template.zip"));
        assertFalse(LocalServer.REQUESTS.contains("GET /template/template.zip"));
        assertTrue(LocalServer.REQUESTS.contains("GET /template/index.html"));
    }

    @Test
    public void offlineStartUsesTheTemplateInTheAssets() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = launchMain().get();
        File dir = new File(activity.getFilesDir(), "template-en");
        assertEquals("file://" + dir + "/index.html", loadedUrl(activity));
        assertTrue(new File(dir, "course.html").exists());
        assertFalse(LocalServer.REQUESTS.stream().anyMatch(r -> r.contains("/template/")));
    }
}
