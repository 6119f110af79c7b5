package jp.co.valralor.RocketBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.function.BooleanSupplier;

import jp.quavalor.popinfo.sdk.common.PrefsStore;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** What the app's tests share: the local server replacement and waiting for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        LocalServer.REQUESTS.clear();
        // The user answered popinfo's opt-in at an earlier start (its dialog is popinfo's tests' part).
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication(), "popinfo_opt_in_done", true);
        // and allowed the location that MainActivity asks for; the location screens check it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    /** Runs the main looper until the condition holds (tasks run on real threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity with the launcher intent and waits for its start page. */
    protected static ActivityController<MainActivity> launchMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.co.brimeria.sapporoinfo", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        WebView webView = controller.get().findViewById(R.id.webView);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return controller;
    }

    /** Fires MainActivity's WebView client with a link of the start page, as a tap on it does. */
    protected static void tapLink(MainActivity main, String link) {
        WebView webView = main.findViewById(R.id.webView);
        shadowOf(main).clearNextStartedActivities();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    /** Waits until the activity starts another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The activity's options menu as it is shown now. */
    protected static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps a link of MainActivity's page and returns the screen it starts (once its task is done). */
    protected static Intent follow(MainActivity main, String link) {
        tapLink(main, link);
        return nextStarted(main);
    }

    private static long fixTime;

    /** Turns GPS on and sends the app's listeners a fix there, newer than the last. */
    protected static void fix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fixTime = Math.max(fixTime, System.currentTimeMillis()) + 60000; // past the screens' 10 s interval
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(fixTime * 1000000);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map of a screen's mapView2 once the screen has asked for it. */
    protected static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView2)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }
}
