/*
 * Checks how MainActivity handles each kind of link tapped on its start page. These are box:
 * links, which fetch a content item and act on one of its fields, plus mailto, tel,
 * external-browser, external-app and video links. Each test taps a link through open, which
 * returns the intent MainActivity started next, and checks its action, data or extras. For box
 * links it also checks that the latest dialog was closed again. The main field is rebuilt before
 * each test, and one test swaps in NoSiteUrlMainActivity to run the share path without a site URL.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartPageLinksTest extends AppTest {
    private MainActivity main;

    @Before
    public void start() {
        main = launchMain().get();
    }

    private Intent open(String link) {
        tapLink(main, link);
        return nextStarted(main);
    }

    private void assertDialogClosed() {
        // box links show a dialog while the content request runs; it must be dismissed once the
        // link is handled, whether the request succeeded or failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void boxLinksActOnTheFetchedContent() {
        // A box link has the form box:<field>;<id>. The field picks the action and the id picks
        // the content item fetched from /api/content/detail.
        Intent dial = open("box:tel;101");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the fetched item 101, not from the link, and is opened with
        // ACTION_DIAL so the dialer shows it before any call.
        assertEquals("tel:011-231-0838", dial.getDataString());
        // REQUESTS logs the method and path of each request the local server answered.
        assertTrue(LocalServer.REQUESTS.contains("GET /api/content/detail"));
        assertEquals("http://127.0.0.1:18080/spots/101.html", open("box:web;101").getDataString());
        // goto_location passes the fetched BoxItem itself as the serializable data extra.
        assertEquals(101, ((BoxItem) open("box:goto_location;101").getSerializableExtra("data")).id);

        Intent coupon = open("box:coupon;101");
        assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
        CouponActivity couponActivity = Robolectric.buildActivity(CouponActivity.class, coupon).setup().get();
        WebView webView = couponActivity.findViewById(R.id.webView);
        // CouponActivity loads the coupon page for the same id into its WebView.
        assertEquals("http://127.0.0.1:18080/coupon/101.html", shadowOf(webView).getLastLoadedUrl());
        assertDialogClosed();
    }

    @Test
    public void emptyFieldAndFailedRequestShowTheirMessage() {
        // Each pair is a link and the toast it must produce. Item 102 gives the empty-tel message,
        // item 105 the empty-share message, and id 999 the no_network message for both a detail
        // and a share link.
        String[][] linksAndMessages = {
            {"box:tel;102", main.getString(R.string.webview_action_tel_empty_message)},
            {"box:share;105", main.getString(R.string.webview_action_share_empty_message)}, // no title
            {"box:detail;999", main.getString(R.string.no_network)},
            {"box:share;999", main.getString(R.string.no_network)}};
        for (String[] linkAndMessage : linksAndMessages) {
            // Resetting lets the wait below see only this link's toast, not one left from the
            // previous pair.
            ShadowToast.reset();
            tapLink(main, linkAndMessage[0]);
            waitUntil(() -> ShadowToast.getLatestToast() != null);
            // The link is the assertion message, so a failure names the pair that broke.
            assertEquals(linkAndMessage[0], linkAndMessage[1], ShadowToast.getTextOfLatestToast());
            assertDialogClosed();
        }
        // None of the four links may start an activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shareLinkShortensTheSiteUrlOfTheContent() {
        Intent share = open("box:share;101");
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Clock Tower", share.getStringExtra("title"));
        assertEquals(101, share.getIntExtra("id", -1));
        // url is the content's site page, and shortUrl is its shortened form, served under the /s/
        // path.
        assertEquals("http://127.0.0.1:18080/content/show-details/id/101", share.getStringExtra("url"));
        assertTrue(share.getStringExtra("shortUrl").startsWith("http://127.0.0.1:18080/s/"));
        assertEquals("http://127.0.0.1:18080/images/101.png", share.getStringExtra("thumbnailUrl"));
        assertTrue(LocalServer.REQUESTS.contains("GET /shorten"));
        assertDialogClosed();
    }

    /** MainActivity of a build whose rocketbox_general_site_url is empty. */
    public static class NoSiteUrlMainActivity extends MainActivity {
        /**
         * Built once and reused, so every getResources call returns the same overriding instance.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Wrapping the base assets, metrics and configuration leaves every other resource
                // as it was; only getText for rocketbox_general_site_url is replaced.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        return id == R.string.rocketbox_general_site_url ? "" : super.getText(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void shareLinkWithoutSiteUrlOpensShareWithTitleAndId() {
        // Without a site URL, the share link skips shortening: ShareActivity gets only the title
        // and id, and /shorten is never requested.
        main = Robolectric.buildActivity(NoSiteUrlMainActivity.class).setup().get();
        Intent share = open("box:share;101");
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Clock Tower", share.getStringExtra("title"));
        assertEquals(101, share.getIntExtra("id", -1));
        assertFalse(share.hasExtra("shortUrl"));
        assertFalse(LocalServer.REQUESTS.contains("GET /shorten"));
        assertDialogClosed();
    }

    @Test
    public void mailTelAndExternalBrowserLinksGoToViewIntents() {
        // mailto: and tel: links go to ACTION_VIEW unchanged; unlike box:tel, no content is
        // fetched for them.
        for (String link : new String[] {"mailto:guide@example.com", "tel:0112310838"}) {
            Intent intent = open(link);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        // The external-browser: prefix is stripped and the rest is opened with ACTION_VIEW.
        Intent browser = open("external-browser:http://127.0.0.1:18080/spots/102.html");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/spots/102.html", browser.getDataString());
    }

    @Test
    public void externalAppLinkOpensTheStoreOrLaunchesTheInstalledApp() {
        // MainActivity keeps its download dir in sapporo_pref; the apps list is saved there as
        // <dir name>.xml, and the test waits until that file has content before tapping.
        String dir = main.getSharedPreferences("sapporo_pref", Context.MODE_PRIVATE).getString("download_dir", "");
        File xml = new File(dir, new File(dir).getName() + ".xml");
        waitUntil(() -> xml.length() > 0);
        assertTrue(LocalServer.REQUESTS.contains("GET /external-apps.xml"));
        // With the transit package absent, the link opens its store page by package id.
        assertEquals("market://details?id=jp.example.transit", open("external-app:transit").getDataString());

        ComponentName app = new ComponentName("jp.example.transit", "jp.example.transit.Main");
        // Registering an activity with a MAIN and LAUNCHER filter makes the package look installed
        // and launchable, so the same link now starts that activity.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
        assertEquals(app, open("external-app:transit").getComponent());
    }

    @Test
    public void videoLinkPlaysInVideoActivity() {
        // This http link to an mp4 file starts VideoActivity instead of WebActivity.
        Intent intent = open("http://127.0.0.1:18080/media/clock.mp4");
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        // A video opened from a plain link carries -1 as its id extra.
        assertEquals(-1, intent.getIntExtra("id", 0));
        VideoView video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get().findViewById(R.id.videoView);
        assertEquals("http://127.0.0.1:18080/media/clock.mp4", shadowOf(video).getVideoURIString());
    }
}
