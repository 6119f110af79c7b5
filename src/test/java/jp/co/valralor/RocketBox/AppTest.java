package jp.co.valralor.RocketBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** What the app's tests share: the local server replacement and waiting for the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void startServer() throws Exception {
        LocalServer.start();
        LocalServer.REQUESTS.clear();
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
}
