/*
 * Drives the share screen end to end under Robolectric. Each test opens ShareActivity, either from
 * a start-page share link or from a photo screen, and taps service marks so their sign-in
 * completes. It then submits text and checks what was recorded in ShareRoutes.POSTS, along with
 * the toast, the mark drawables and the saved preferences. The helpers run in that order:
 * openSpotShare builds the activity from the intent MainActivity started, tapMark and
 * signInTwitter switch a service on, and submit waits until the activity finishes. POSTS and the
 * Facebook and Weibo tokens are static, so resetServices clears them before every test to keep one
 * test's sign-in or post out of the next.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.weibo.net.Weibo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import localserver.ShareRoutes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareActivityTest extends AppTest {
    /**
     * Runs before each test. Without it, a token left by an earlier test would show a mark already
     * on, and POSTS.get(0) could return an older post.
     */
    @Before
    public void resetServices() {
        ShareRoutes.POSTS.clear();
        AccessToken.setCurrentAccessToken(null);
        Weibo.getInstance().setAccessToken(null);
    }

    /** Waits for the next screen of the given class that the activity starts. */
    private static Intent started(Activity from, Class<?> cls) {
        // The one-element array lets the lambda store the intent it polled, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the shadow's queue, so intents without a
        // component, or for another class, are consumed and skipped until one names cls.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** Opens the share screen from the Clock Tower's share link on the start page. */
    private static ShareActivity openSpotShare() {
        MainActivity main = launchMain().get();
        // box:share;101 is the share link for content item 101; MainActivity answers it by
        // starting ShareActivity with the item's title, url and shortUrl extras.
        tapLink(main, "box:share;101");
        // setup() runs the activity through create, start and resume to visible, so views and
        // extras are ready before a test reads them.
        return Robolectric.buildActivity(ShareActivity.class, started(main, ShareActivity.class)).setup().get();
    }

    private static int markOf(ShareActivity share, int index) {
        // The child index in postSelectLayout follows the service order used by tapMark;
        // getCreatedFromResId returns the drawable's resource id, so tests compare it with the
        // share_*_on and share_*_off drawables.
        ImageView mark = (ImageView) ((LinearLayout) share.findViewById(R.id.postSelectLayout)).getChildAt(index);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    /** Taps a service's mark (0 Twitter, 1 Facebook, 2 Weibo) and lets its sign-in finish. */
    private static void tapMark(ShareActivity share, int index) {
        ((LinearLayout) share.findViewById(R.id.postSelectLayout)).getChildAt(index).performClick();
        // Idling the main looper runs what the click posted, so a sign-in that completes on the
        // main thread has applied its result before the caller checks the mark.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in to Twitter in TwitterOauthActivity, the test following the authorize page's redirect. */
    private static void signInTwitter(ShareActivity share) throws Exception {
        tapMark(share, 0);
        // Tapping Twitter starts TwitterOauthActivity for a result; the request is kept so the
        // result can be handed back to the share screen at the end.
        ShadowActivity.IntentForResult request = shadowOf(share).getNextStartedActivityForResult();
        ActivityController<TwitterOauthActivity> oauth = Robolectric.buildActivity(TwitterOauthActivity.class, request.intent).setup();
        WebView webView = oauth.get().findViewById(R.id.webView);
        // The OAuth screen loads its authorize URL after setup returns, so the test polls until
        // the WebView has one.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The shadow WebView fetches nothing, so the authorize page is requested directly with
        // redirects off; its 302 Location header is the callback URL a real browser would be sent
        // to.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Passing the callback to the WebViewClient as a navigation lets TwitterOauthActivity read
        // it and finish with a result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
        waitUntil(oauth.get()::isFinishing);
        // Robolectric does not pass results between activities by itself, so the OAuth result code
        // and intent are delivered to the share screen by hand.
        shadowOf(share).receiveResult(request.intent, shadowOf(oauth.get()).getResultCode(), shadowOf(oauth.get()).getResultIntent());
    }

    /** Writes the text, submits (menu item 0) and returns the toast the task ends with. */
    private static String submit(ShareActivity share, String text) {
        ((EditText) share.findViewById(R.id.editText)).setText(text);
        // Menu item 0 is submit. Posting finishes the activity when done, so the toast is read
        // only after isFinishing turns true.
        shadowOf(share).clickMenuItem(0);
        waitUntil(share::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void twitterSignsInAndPostsTheSpotWithItsShortUrl() throws Exception {
        ShareActivity share = openSpotShare();
        // The short URL came from the start page's shortening request and is what the tweet
        // carries.
        String shortUrl = share.getIntent().getStringExtra("shortUrl");
        assertEquals(R.drawable.share_twitter_off, markOf(share, 0));
        signInTwitter(share);
        assertEquals(R.drawable.share_twitter_on, markOf(share, 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(share).getBoolean("twitter", false));
        assertEquals(share.getString(R.string.share_success), submit(share, "Nice clock"));
        Map<String, String> post = ShareRoutes.POSTS.get(0);
        assertEquals("/twitter/1.1/statuses/update.json", post.get("to"));
        // The tweet is the text, a space, the short URL, then the 25-character suffix " via
        // RocketBox #RocketBox".
        assertEquals("Nice clock " + shortUrl + " via RocketBox #RocketBox", post.get("status"));
        TextView left = share.findViewById(R.id.textCount);
        // The counter shows what is left of 140 characters. With a 30-character short URL, the
        // status is 10 + 1 + 30 + 25 = 66 characters and the counter reads 74.
        assertEquals(140, post.get("status").length() + Integer.parseInt(left.getText().toString()));
    }

    @Test
    public void facebookSignsInAndPostsTheSpotWithLinkAndPicture() {
        ShareActivity share = openSpotShare();
        // No separate sign-in screen is driven for Facebook; the tap plus the looper idle is
        // enough for the mark to turn on.
        tapMark(share, 1);
        assertEquals(R.drawable.share_facebook_on, markOf(share, 1));
        assertEquals(share.getString(R.string.share_success), submit(share, "Nice clock"));
        Map<String, String> post = ShareRoutes.POSTS.get(0);
        assertEquals("/facebook/me/feed", post.get("to"));
        assertEquals("Nice clock", post.get("message"));
        assertEquals(share.getIntent().getStringExtra("url"), post.get("link"));
        // The picture is the content's thumbnail URL, the same one the start page passed as
        // thumbnailUrl.
        assertEquals("http://127.0.0.1:18080/images/101.png", post.get("picture"));
    }

    @Test
    public void weiboSignsInKeepsTheUserNameAndPostsTheSpot() {
        ShareActivity share = openSpotShare();
        tapMark(share, 2);
        assertEquals(R.drawable.share_weibo_on, markOf(share, 2));
        // Signing in to Weibo stores the account name under weibo_user in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(share).getString("weibo_user", "").startsWith("Weibo user "));
        assertEquals(share.getString(R.string.share_success), submit(share, "Nice clock"));
        Map<String, String> post = ShareRoutes.POSTS.get(0);
        assertEquals("/weibo/statuses/update.json", post.get("to"));
        // Unlike the tweet, the Weibo status puts the short URL after " via RocketBox" and has no
        // hashtag.
        assertEquals("Nice clock via RocketBox " + share.getIntent().getStringExtra("shortUrl"), post.get("status"));
    }

    @Test
    public void photoShareUploadsToEachServiceAndRecordsTheFlags() throws Exception {
        KokocameraItem item = new KokocameraItem();
        item.id = 104;
        item.title = "Clock Tower frame";
        MainActivity app = launchMain().get();
        // The photo screen reads the image file named after the item id, so 104.jpg is written to
        // the app's files dir before it opens.
        try (FileOutputStream out = app.openFileOutput("104.jpg", 0)) {
            // An 8x8 bitmap is enough for a real JPEG whose byte size the Twitter upload check
            // below compares.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        KokocameraPictureActivity picture = Robolectric.buildActivity(KokocameraPictureActivity.class,
                new Intent(app, KokocameraPictureActivity.class).putExtra("data", item)).setup().get();
        ((Button) picture.findViewById(R.id.btnShare)).performClick();
        // The photo screen's share button starts ShareActivity for the photo instead of a spot.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started(picture, ShareActivity.class)).setup().get();
        signInTwitter(share);
        tapMark(share, 1);
        tapMark(share, 2);
        assertEquals(share.getString(R.string.share_success), submit(share, "Me at the tower"));
        // One post per chosen service, recorded in the order Twitter, Facebook, Weibo.
        assertEquals(3, ShareRoutes.POSTS.size());
        assertEquals("/twitter/1.1/statuses/update_with_media.json", ShareRoutes.POSTS.get(0).get("to"));
        // The route records the uploaded media[] part by its byte count, so it must equal the
        // length of 104.jpg on disk.
        assertEquals(String.valueOf(new File(share.getFilesDir(), "104.jpg").length()), ShareRoutes.POSTS.get(0).get("media[]"));
        assertEquals("/facebook/me/photos", ShareRoutes.POSTS.get(1).get("to"));
        // The photo share's Weibo status is the text plus " via RocketBox" with no URL, and the
        // image goes up as the pic part.
        assertEquals("Me at the tower via RocketBox", ShareRoutes.POSTS.get(2).get("status"));
        assertTrue(ShareRoutes.POSTS.get(2).containsKey("pic"));
        // After success, the photo's row in SQLite has a flag set for each service it was shared
        // to.
        KokocameraItem saved = SQLiteDatabaseManager.selectKokocamera(share).get(0);
        assertTrue(saved.isTwitter && saved.isFacebook && saved.isWeibo);
    }

    @Test
    public void textLongerThanTheLimitIsCutAndTheCountStopsAtZero() {
        ShareActivity share = openSpotShare();
        TextView count = share.findViewById(R.id.textCount);
        // The count starts at what fits beside the short URL, its separating space and the
        // 25-character suffix; a 30-character short URL gives 140 - 25 - 30 - 1 = 84.
        int limit = 140 - 25 - share.getIntent().getStringExtra("shortUrl").length() - 1;
        assertEquals(String.valueOf(limit), count.getText().toString());
        EditText text = share.findViewById(R.id.editText);
        // Builds a string 20 characters over the limit: new char[n] is filled with '\0', which
        // replace turns into 'a'.
        text.setText(new String(new char[limit + 20]).replace('\0', 'a'));
        // The field cuts input down to the limit instead of refusing it, so the counter stops at 0
        // rather than going negative.
        assertEquals(limit, text.length());
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void submitWithNoServiceChosenAsksForOne() {
        ShareActivity share = openSpotShare();
        // resetServices cleared every token, so no mark is on; submitting shows an alert and
        // nothing is posted.
        shadowOf(share).clickMenuItem(0);
        assertEquals(share.getString(R.string.share_alert_message2),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShareRoutes.POSTS.isEmpty());
    }

    @Test
    public void facebookRejectingThePostShowsItsFailure() {
        // Setting a current Facebook token before the screen opens makes the Facebook mark start
        // on with no tap. The test then expects the post to fail, the Facebook failure toast to
        // show and POSTS to stay empty.
        AccessToken.setCurrentAccessToken(new AccessToken(""));
        ShareActivity share = openSpotShare();
        assertEquals(R.drawable.share_facebook_on, markOf(share, 1));
        assertEquals(share.getString(R.string.share_fail_facebook), submit(share, "Nice clock"));
        assertTrue(ShareRoutes.POSTS.isEmpty());
    }
}
