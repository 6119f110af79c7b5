/*
 * Drives the bookmark list, which MainActivity's menu opens. Spots are bookmarked from their
 * detail screens, then the list is checked for its order by distance from a GPS fix, its map pins,
 * deleting through BookmarkDeleteActivity, and the message shown when it is empty. Bookmarks are
 * kept in the database, so every one a test makes is still there when the list opens.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BookmarkActivityTest extends AppTest {
    /**
     * Item id 0 of MainActivity's options menu, as clickMenuItem takes it.
     */
    private static final int MAIN_MENU_BOOKMARK = 0;

    /**
     * Builds the list from the intent the menu click recorded. The fix is sent only after setup(),
     * once the screen exists to receive it.
     */
    private static BookmarkActivity bookmarks(MainActivity main) {
        shadowOf(main).clickMenuItem(MAIN_MENU_BOOKMARK);
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        fix(43.0600, 141.3481); // by Odori Park: the list waits for a fix
        return activity;
    }

    /**
     * Each call opens a new detail screen from the start page. Only the bookmark it adds in the
     * database outlives the call.
     */
    private static void bookmark(MainActivity main, int id) {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, follow(main, "box:detail;" + id)).setup().get();
        shadowOf(detail).clickMenuItem(3); // the detail's bookmark item
    }

    /**
     * Reads the row at position 0 as a BoxItem, so the list must have at least one row.
     */
    private static String firstTitle(Activity activity) {
        return ((BoxItem) ((ListView) activity.findViewById(R.id.listView)).getItemAtPosition(0)).title;
    }

    /**
     * The toast checked belongs to the last bookmark, 101. Markers are added asynchronously, so
     * the test waits for both before reading the snippet of the first one.
     */
    @Test
    public void detailMenuBookmarksTheSpotAndBookmarksListAndPinIt() {
        MainActivity main = launchMain().get();
        bookmark(main, 103);
        bookmark(main, 101);
        assertEquals(main.getString(R.string.bookmark_added_message), ShadowToast.getTextOfLatestToast());
        BookmarkActivity activity = bookmarks(main);
        assertEquals(2, ((ListView) activity.findViewById(R.id.listView)).getCount());
        assertEquals("Clock Tower", firstTitle(activity)); // the nearer one
        shadowOf(activity).clickMenuItem(2); // Map
        GoogleMap map = map(activity);
        waitUntil(() -> map.getMarkers().size() == 2);
        assertEquals(activity.getString(R.string.bookmark_done), map.getMarkers().get(0).getSnippet());
    }

    /**
     * After 101 and 102 are bookmarked, row 0 is ticked and deleted, so only 101 (the Clock Tower)
     * should remain in the database and at the top of the list.
     */
    @Test
    public void deleteRemovesTheTickedBookmarks() {
        MainActivity main = launchMain().get();
        bookmark(main, 101);
        bookmark(main, 102);
        BookmarkActivity activity = bookmarks(main);
        shadowOf(activity).clickMenuItem(0); // Delete
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        BookmarkDeleteActivity delete = Robolectric.buildActivity(BookmarkDeleteActivity.class, intent).setup().get();
        ListView list = delete.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // Odori Park, the nearest
        delete.findViewById(R.id.btnDelete).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        // The two screens are built separately, so the delete screen's OK is handed to the list by
        // hand.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.bookmark_delete_message), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(101), SQLiteDatabaseManager.selectBookmarkId(activity));
        assertEquals("Clock Tower", firstTitle(activity));
    }

    /**
     * No spot is bookmarked, so the fix leaves the list with no rows and shows the empty message.
     */
    @Test
    public void withoutBookmarksTheListSaysItIsEmpty() {
        BookmarkActivity activity = bookmarks(launchMain().get());
        assertEquals(activity.getString(R.string.bookmark_empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
    }
}
