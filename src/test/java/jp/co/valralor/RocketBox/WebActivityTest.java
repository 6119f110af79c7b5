/*
 * Tests WebActivity, the in-app browser that start-page http links open. openWeb taps a link on a
 * fresh MainActivity, checks that WebActivity was started with the link as its url extra, builds
 * it and waits until its WebView has loaded something. The tests check several behaviours: a
 * reachable page is requested from the server before it loads, and a 404 or unreachable address
 * loads the error_url page instead. They also check that a video URL goes to VideoActivity, and
 * that the menu's back, forward, stop and refresh items track the WebView history and loading
 * state.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebActivityTest extends AppTest {
    private static final String PAGE = "http://127.0.0.1:18080/spots/101.html";
    /**
     * A second local page, used as the next history entry after PAGE.
     */
    private static final String OTHER_PAGE = "http://127.0.0.1:18080/spots/103.html";

    /** Taps the link on the start page and builds the WebActivity it starts. */
    private static WebView openWeb(String link) {
        MainActivity main = launchMain().get();
        tapLink(main, link);
        Intent intent = nextStarted(main);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(link, intent.getStringExtra("url"));
        WebView webView = Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.webView);
        // WebActivity checks the URL before loading it, so the load is awaited rather than read
        // right after setup.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return webView;
    }

    @Test
    public void httpLinkLoadsThePageAfterProbingIt() {
        WebView webView = openWeb(PAGE);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The check shows up as a GET in the local server's request log.
        assertTrue(LocalServer.REQUESTS.contains("GET /spots/101.html"));
    }

    @Test
    public void linkWithoutPathOpensWebActivityShowingTheErrorPageForItsStatus404() {
        // The server answers the bare root with 404, so the error page is loaded in place of the
        // link.
        WebView webView = openWeb("http://127.0.0.1:18080/");
        assertEquals(webView.getContext().getString(R.string.error_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void unreachableLinkShowsTheErrorPage() {
        WebView webView = openWeb("http://127.0.0.1:18079/spots/101.html"); // nothing listens there
        assertEquals(webView.getContext().getString(R.string.error_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void httpsVideoLinkWithAQueryPlaysTheStreamInVideoActivity() {
        WebView webView = openWeb(PAGE);
        String video = "https://127.0.0.1:18079/media/clock.mp4?start=10"; // played by the player, not probed
        // Returning true means WebActivity took the URL itself; the https scheme, the unused port
        // and the query string do not stop it being treated as video.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video));
        Intent intent = nextStarted((WebActivity) webView.getContext());
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video, intent.getStringExtra("url"));
    }

    @Test
    public void menuGoesBackAndForwardStopsWhileLoadingAndRefreshes() {
        WebView webView = openWeb(PAGE);
        WebActivity web = (WebActivity) webView.getContext();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Simulates a load in progress: while loading, item 2 (stop) is on and item 3 (refresh) is
        // off.
        client.onPageStarted(webView, PAGE, null);
        Menu menu = optionsMenu(web);
        assertTrue(menu.findItem(2).isEnabled());
        assertFalse(menu.findItem(3).isEnabled());
        // The shadow WebView keeps no history of its own, so entries are pushed by hand for
        // canGoBack and canGoForward to answer.
        shadowOf(webView).pushEntryToHistory(PAGE);
        client.onPageFinished(webView, PAGE);

        // Another local page is loaded by WebActivity itself, after the same check, rather than
        // left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, OTHER_PAGE));
        waitUntil(() -> OTHER_PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).pushEntryToHistory(OTHER_PAGE);
        // With two history entries and no load running, only back and refresh are enabled.
        menu = optionsMenu(web);
        assertTrue(menu.findItem(0).isEnabled());
        assertFalse(menu.findItem(1).isEnabled());
        assertFalse(menu.findItem(2).isEnabled());
        assertTrue(menu.findItem(3).isEnabled());

        // Going back makes forward available, and forward then returns to the second page.
        shadowOf(web).clickMenuItem(0);
        assertEquals(PAGE, webView.getUrl());
        assertTrue(optionsMenu(web).findItem(1).isEnabled());
        shadowOf(web).clickMenuItem(1);
        assertEquals(OTHER_PAGE, webView.getUrl());

        shadowOf(web).clickMenuItem(3);
        // The reload is awaited because it may run after the click returns.
        waitUntil(() -> shadowOf(webView).getReloadInvocations() == 1);
    }
}
