/*
 * Tests SelectionActivity, which lists spots for a map link or menu item, a sub-category link, a
 * search intent and a course link. The location is supplied by fix calls made after each screen is
 * built. Lists are read as the BoxItem titles of the ListView, and pins through the GoogleMap's
 * markers. Counts in LocalServer.REQUESTS show when the spot list and the spot details are
 * fetched.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SelectionActivityTest extends AppTest {
    /**
     * The same item id works on both screens.
     */
    private static final int MENU_MAP = 5; // MainActivity's and SelectionActivity's Map item

    private static SelectionActivity start(Intent intent) {
        return Robolectric.buildActivity(SelectionActivity.class, intent).setup().get();
    }

    private static List<String> titles(SelectionActivity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each list item is a BoxItem; only its title is compared.
            titles.add(((BoxItem) list.getItemAtPosition(i)).title);
        }
        return titles;
    }

    private static String subTitle(SelectionActivity activity) {
        return ((TextView) activity.findViewById(R.id.subTitleText)).getText().toString();
    }

    private static SelectionActivity search(String keyword) {
        launchMain();
        SelectionActivity activity = start(new Intent(Intent.ACTION_SEARCH)
                .setClassName("jp.co.brimeria.sapporoinfo", SelectionActivity.class.getName()).putExtra(SearchManager.QUERY, keyword));
        // The fix comes after the screen is built, and callers wait for the results themselves.
        fix(43.0621, 141.3544);
        return activity;
    }

    @Test
    public void mapLinkAndMenuListTheSpotsAroundTheFixByDistanceAndPinThem() {
        MainActivity main = launchMain().get();
        Intent link = follow(main, "box:map");
        shadowOf(main).clickMenuItem(MENU_MAP);
        Intent menu = shadowOf(main).getNextStartedActivity();
        // Both routes start the same screen with query "map".
        assertEquals(link.getComponent(), menu.getComponent());
        assertEquals("map", menu.getStringExtra("query"));
        assertEquals("map", link.getStringExtra("query"));
        SelectionActivity activity = start(menu);
        // Nothing is fetched before a location fix.
        assertFalse(LocalServer.REQUESTS.contains("GET /api/contents/list"));
        fix(43.0581, 141.3579); // beside Nijo Market
        // Four spots around the fix, nearest first: Nijo Market first and Odori Park last.
        waitUntil(() -> titles(activity).size() == 4);
        assertEquals("Nijo Market", titles(activity).get(0));
        assertEquals("Odori Park", titles(activity).get(3));
        assertEquals("4 spots around you", subTitle(activity));
        GoogleMap map = map(activity);
        assertEquals(4, map.getMarkers().size());
        // Clicking the info window of the first marker opens that spot's detail.
        map.clickInfoWindow(map.getMarkers().get(0));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The spot travels as a BoxItem in the serializable "data" extra.
        assertEquals("Nijo Market", ((BoxItem) detail.getSerializableExtra("data")).title);
    }

    @Test
    public void withoutALocationProviderTheAroundMeListFetchesNothing() {
        Intent intent = follow(launchMain().get(), "box:map");
        // Location is disabled before the screen starts, so it has no provider.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        SelectionActivity activity = start(intent);
        assertEquals(activity.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertFalse(LocalServer.REQUESTS.contains("GET /api/contents/list"));
        // Nothing is listed.
        assertEquals(0, titles(activity).size());
    }

    @Test
    public void subCategoryLinkListsThatSubCategory() {
        // The link carries sub-category 11 and the name shown as the subtitle.
        SelectionActivity activity = start(follow(launchMain().get(), "box:sub_category:11;name:Sightseeing"));
        fix(43.0621, 141.3544);
        waitUntil(() -> titles(activity).size() > 0);
        assertEquals("Sightseeing", subTitle(activity));
        assertEquals(Arrays.asList("Clock Tower", "Odori Park"), titles(activity));
    }

    @Test
    public void searchListsTheSpotsWithTheKeyword() {
        SelectionActivity activity = search("market");
        waitUntil(() -> titles(activity).size() > 0);
        assertEquals(activity.getString(R.string.search_results), subTitle(activity));
        assertEquals(Arrays.asList("Nijo Market"), titles(activity));
    }

    @Test
    public void searchWithoutResultsSaysSo() {
        SelectionActivity activity = search("volcano");
        // waitUntil retries until the no_search_results toast appears, which it does only after
        // the fix.
        waitUntil(() -> activity.getString(R.string.no_search_results).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, titles(activity).size());
    }

    @Test
    public void courseLinkShowsTheCoursePageAndPinsItsSpots() {
        MainActivity main = launchMain().get();
        // The link names the template page and the three spot ids.
        SelectionActivity activity = start(follow(main, "box:course;course.html;101,102,103"));
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("file://" + new File(main.getFilesDir(), "template-en/course.html"), shadowOf(web).getLastLoadedUrl());
        // Cleared so the count below covers only requests made for the map.
        LocalServer.REQUESTS.clear();
        shadowOf(activity).clickMenuItem(MENU_MAP);
        GoogleMap map = map(activity);
        waitUntil(() -> map.getMarkers().size() == 3);
        // One detail request per id, three in all; the first and last markers are checked by
        // title.
        assertEquals(3, LocalServer.REQUESTS.stream().filter("GET /api/content/detail"::equals).count());
        assertEquals("Clock Tower", map.getMarkers().get(0).getTitle());
        assertEquals("Nijo Market", map.getMarkers().get(2).getTitle());
    }
}
