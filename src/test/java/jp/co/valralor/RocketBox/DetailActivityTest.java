/*
 * Opens DetailActivity through the start page's box:detail;ID link and checks what it shows from
 * the local server's detail response. It also checks the intents its buttons and options menu
 * start, which menu items it hides for content without a phone, website or coupon, and how its
 * bookmark item toggles a row in the database. Spot 101 has every field filled in, while spot 102
 * lacks the optional ones.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DetailActivityTest extends AppTest {
    /**
     * Menu item ids for clickMenuItem and findItem. The bookmark tests expect BOOKMARK to be
     * visible before a bookmark is added and BOOKMARK_DONE after, and the reverse once it is
     * removed again.
     */
    private static final int WEBSITE = 0, SHARE = 1, COUPON = 2, BOOKMARK = 3, BOOKMARK_DONE = 4;

    /** Taps box:detail;ID on the start page and builds the DetailActivity it starts. */
    private static DetailActivity openDetail(int id) {
        MainActivity main = launchMain().get();
        // The tap runs a task; nextStarted drives the looper until the task starts the next
        // screen.
        tapLink(main, "box:detail;" + id);
        Intent intent = nextStarted(main);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The tap is expected to have shown a dialog that is dismissed by the time the detail
        // screen starts. If no dialog was shown, getLatestDialog returns null and this line
        // throws.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static String text(DetailActivity detail, int id) {
        // Removes every U+FEFF character from the shown text, so the comparisons see only the rest
        // of it.
        return ((TextView) detail.findViewById(id)).getText().toString().replace("\uFEFF", "");
    }

    private static int visibility(DetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    @Test
    public void detailLinkShowsTheContentWithItsThumbnail() {
        DetailActivity detail = openDetail(101);
        assertTrue(LocalServer.REQUESTS.contains("GET /api/content/detail"));
        assertEquals("Clock Tower", text(detail, R.id.subTitleText));
        assertEquals("The symbol of the city since 1878", text(detail, R.id.catchyCopy));
        assertTrue(text(detail, R.id.outline).startsWith("A wooden clock tower"));
        assertEquals("Address: Kita 1 Nishi 2, Chuo-ku, Sapporo Clock Tower 1F", text(detail, R.id.itemAddress));
        assertEquals("Hours: 8:45-17:10", text(detail, R.id.businessHours));
        assertEquals("Closed: January 1-3", text(detail, R.id.closeDate));
        assertEquals("Fee: 200 yen", text(detail, R.id.entranceFee));
        assertEquals(View.VISIBLE, visibility(detail, R.id.sectionTel));
        assertEquals(View.GONE, visibility(detail, R.id.sectionWebsite));

        // The thumbnail arrives after the text fields, so the test waits until the progress view
        // is gone before it checks the image and its overlay.
        waitUntil(() -> visibility(detail, R.id.progress) == View.GONE);
        assertNotNull(((ImageView) detail.findViewById(R.id.thumbnail)).getDrawable());
        assertEquals(View.VISIBLE, visibility(detail, R.id.thumbnailOver));
    }

    @Test
    public void buttonsDialOpenTheMapPlayTheVideoAndNavigate() {
        DetailActivity detail = openDetail(101);
        detail.findViewById(R.id.btnTel).performClick();
        // getNextStartedActivity takes each intent off the queue, so every read below gets the one
        // started by the click just before it.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:011-231-0838", dial.getDataString());
        detail.findViewById(R.id.btnAddress).performClick();
        // The geo URI carries the coordinates to six decimals and the title with "+" in place of
        // spaces.
        assertEquals("geo:0,0?q=43.062500,141.353600(Clock+Tower)", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.thumbnail).performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/media/clock.mp4", video.getStringExtra("url"));
        assertEquals(101, video.getIntExtra("id", -1));
        // These three buttons are only checked for having a label; only navigation is clicked.
        for (int button : new int[] {R.id.btnNavigation, R.id.btnWebsite, R.id.btnOtherImage}) {
            assertFalse(text(detail, button).isEmpty());
        }
        detail.findViewById(R.id.btnNavigation).performClick();
        assertEquals(NavigationActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contentWithoutPhoneWebsiteAndCouponHidesThem() {
        // Spot 102 has no phone, website or coupon, so the Tel section is gone and the website and
        // coupon menu items are hidden.
        DetailActivity detail = openDetail(102);
        assertEquals(View.GONE, visibility(detail, R.id.sectionTel));
        Menu menu = optionsMenu(detail);
        assertFalse(menu.findItem(WEBSITE).isVisible());
        assertFalse(menu.findItem(COUPON).isVisible());
    }

    @Test
    public void menuBookmarksInTheDatabaseAndRemovesTheBookmark() {
        DetailActivity detail = openDetail(101);
        assertTrue(optionsMenu(detail).findItem(BOOKMARK).isVisible());
        // Bookmarking stores both the id and the title, and it flips the menu so the BOOKMARK_DONE
        // item shows.
        shadowOf(detail).clickMenuItem(BOOKMARK);
        assertTrue(SQLiteDatabaseManager.selectBookmarkId(detail).contains(101));
        assertEquals("Clock Tower", SQLiteDatabaseManager.selectBookmark(detail).get(0).title);
        assertTrue(optionsMenu(detail).findItem(BOOKMARK_DONE).isVisible());

        // Clicking BOOKMARK_DONE deletes the row and brings back the BOOKMARK item.
        shadowOf(detail).clickMenuItem(BOOKMARK_DONE);
        assertFalse(SQLiteDatabaseManager.selectBookmarkId(detail).contains(101));
        assertTrue(optionsMenu(detail).findItem(BOOKMARK).isVisible());
    }

    @Test
    public void menuOpensTheWebsiteTheCouponAndTheShortenedShare() {
        DetailActivity detail = openDetail(101);
        shadowOf(detail).clickMenuItem(WEBSITE);
        Intent website = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://127.0.0.1:18080/spots/101.html", website.getDataString());

        shadowOf(detail).clickMenuItem(COUPON);
        Intent coupon = shadowOf(detail).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/coupon/101.html", coupon.getStringExtra("url"));
        assertEquals(101, coupon.getIntExtra("id", -1));

        shadowOf(detail).clickMenuItem(SHARE);
        // Website and coupon are read at once, but share is read with nextStarted, which waits;
        // share's extras include a shortened URL from the local server's /s/ path.
        Intent share = nextStarted(detail);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/content/show-details/id/101", share.getStringExtra("url"));
        assertTrue(share.getStringExtra("shortUrl").startsWith("http://127.0.0.1:18080/s/"));
        assertEquals("http://127.0.0.1:18080/images/101.png", share.getStringExtra("thumbnailUrl"));
    }
}
