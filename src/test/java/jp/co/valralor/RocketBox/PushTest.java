/*
 * Runs push messaging against the local server without real GCM. A broadcast with the c2dm RECEIVE
 * action reaches the app's receiver, handle runs the GCMIntentService it starts, and the
 * notification posted is read back from NotificationManager. A tap is simulated by starting
 * MainActivity with the notification's saved intent, and openNextStarted picks the APNWebActivity
 * intent from the started activities and builds it. The tests cover registration after start, a
 * URL push, no notification under CameraActivity, a template push closed by box:close, and a file
 * link loaded once.
 */
package jp.co.valralor.RocketBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.brimeria.sapporoinfo.GCMIntentService;
import jp.co.valralor.RocketBox.AddPushNotification.APNIntentKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNMessageKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNServerRegisterService;
import jp.co.valralor.RocketBox.AddPushNotification.APNWebActivity;
import localserver.LocalServer;
import localserver.PushRoutes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PushTest extends AppTest {
    private static final String PAGE = "http://127.0.0.1:18080/spots/101.html";
    /**
     * Shared by the helpers, which read started services and activities from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Does a started IntentService's work, as its worker thread would. */
    private static void handle(Intent intent) throws Exception {
        // Builds the service class named in the intent and calls create, so the service is set up
        // before it handles anything.
        IntentService service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class)).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected; invoking the method taken from IntentService still
        // dispatches to the subclass's override.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** The next service the app started of that class (popinfo starts its own at the app's start). */
    private Intent nextService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** GCM (holding its SEND permission) broadcasts a message to the app's GCM receiver, which starts GCMIntentService. */
    private Notification push(String key, String value) throws Exception {
        // Granted so the broadcast is sent as from GCM, which holds this permission.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // MESSAGE carries the text shown; the second extra chooses the content, such as a URL or a
        // template page.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra(APNMessageKey.MESSAGE.getKey(), "New in town").putExtra(key, value);
        app.sendBroadcast(message);
        // Idling the main looper delivers the broadcast, so the receiver has started the service
        // before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        handle(nextService(GCMIntentService.class));
        // Null when nothing was posted under this tag and id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(GCMIntentService.NOTIFICATION_TAG, GCMIntentService.ID_NOTIFICATION);
    }

    private static Intent tapOf(Notification notification) {
        // The saved intent of the notification's PendingIntent is what a tap would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Waits for APNWebActivity's intent, passing over the app's other started intents, such as MainActivity's permission request. */
    private APNWebActivity openNextStarted() {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // Each evaluation takes the next started activity off the queue, so intents for other
        // components are consumed and passed over until APNWebActivity's arrives.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && new ComponentName(app, APNWebActivity.class).equals(started[0].getComponent()));
        return Robolectric.buildActivity(APNWebActivity.class, started[0]).setup().get();
    }

    private static WebView webViewOf(APNWebActivity screen) {
        return screen.findViewById(R.id.webView);
    }

    @Test
    public void registrationThreeSecondsAfterStartReachesThePushServer() throws Exception {
        launchMain();
        // Advancing the main looper's clock by three seconds runs the work posted with that delay
        // at the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        handle(nextService(GCMIntentService.class)); // onRegistered
        // The service started after onRegistered sends the registration id to the server.
        handle(nextService(APNServerRegisterService.class));
        assertTrue(LocalServer.REQUESTS.contains("POST /push/register"));
        // The id GCMRegistrar holds is one of those the server stored.
        assertTrue(PushRoutes.REGISTRATION_IDS.contains(GCMRegistrar.getRegistrationId(app)));
    }

    @Test
    public void messageNotifiesAndItsTapOpensApnWebActivityWithTheUrl() throws Exception {
        Notification notification = push(APNMessageKey.URL.getKey(), PAGE);
        assertEquals("New in town", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = tapOf(notification);
        // The tap's intent carries REFERER "push", which marks the MainActivity start as coming
        // from a notification.
        assertEquals("push", tap.getStringExtra(APNIntentKey.REFERER.name()));
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        WebView webView = webViewOf(openNextStarted());
        // waitUntil retries until the pushed URL is the last one loaded.
        waitUntil(() -> PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(LocalServer.REQUESTS.contains("GET /spots/101.html"));
    }

    @Test
    public void noNotificationWhileCameraActivityIsOnTop() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, CameraActivity.class);
        // Makes CameraActivity the top activity of the only running task.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        assertNull(push(APNMessageKey.URL.getKey(), PAGE));
    }

    @Test
    public void templatePushShowsTheTemplatePageAndBoxCloseReturnsToMain() throws Exception {
        ActivityController<MainActivity> main = launchMain();
        // Delivers the tap to MainActivity, which is already running, through onNewIntent rather
        // than through a fresh start.
        main.newIntent(tapOf(push(APNMessageKey.TEMPLATE.getKey(), "course.html")));
        APNWebActivity screen = openNextStarted();
        WebView webView = webViewOf(screen);
        File page = new File(app.getFilesDir(), "template-en/course.html");
        // The template name "course.html" resolves to that page inside the downloaded template
        // directory.
        assertEquals("file://" + page, shadowOf(webView).getLastLoadedUrl());

        // Calls the WebViewClient directly, as the WebView would when following a box:close link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "box:close");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fileLinkOutsideTheTemplateIsLoadedOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class, tapOf(push(APNMessageKey.URL.getKey(), PAGE))).setup();
        WebView webView = webViewOf(openNextStarted());
        waitUntil(() -> PAGE.equals(shadowOf(webView).getLastLoadedUrl()));
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks executed from here on are collected in tasks instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // true means the client handled the link itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "file:///android_asset/help.html"));
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(tasks.isEmpty()); // no WebTask loading it a second time
    }
}
