/*
 * Checks the Profile client against the local server's profile routes. It covers linking a member
 * to one UID, a forced relink, unlinking and failures. It also checks that a link made without
 * network is kept and sent at the next start. Each call goes through await, which turns the
 * callback into a status code, so the tests read like blocking calls.
 */
package jp.quavalor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.valralor.RocketBox.AppTest;

import localserver.ProfileRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android gives each process one Profile; Robolectric starts a new application per test. */
    @Before
    public void newProfile() throws Exception {
        Field instance = Profile.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The status of the answer, or -1 for a failure. */
    private static int await(java.util.function.Consumer<ProfileCallback> request) throws Exception {
        // Either callback completes the future. get waits at most 30 seconds, so a callback that
        // never comes fails the test with a TimeoutException instead of hanging.
        final CompletableFuture<Integer> status = new CompletableFuture<>();
        request.accept(new ProfileCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJSON) {
                status.complete(statusCode);
            }

            @Override
            public void onFailure(Throwable throwable) {
                status.complete(-1);
            }
        });
        return status.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void serviceLinksToOneUidUnlessForced() throws Exception {
        Profile.start(app);
        // member-7 is linked to U1, so U2 gets 409 unless force is true. After forcing, the server
        // lists member-7 under U2.
        assertEquals(200, await(cb -> Profile.link("U1", "member-7", false, cb)));
        assertEquals(409, await(cb -> Profile.link("U2", "member-7", false, cb)));
        assertEquals(200, await(cb -> Profile.link("U2", "member-7", true, cb)));
        assertTrue(ProfileRoutes.LINKS.get("U2").contains("member-7"));
        // After the forced move U1 holds no link, so unlinking it is expected to give 404.
        assertEquals(404, await(cb -> Profile.unlink("U1", false, cb)));
        assertEquals(200, await(cb -> Profile.unlink("U2", false, cb)));
        // An empty UID is expected to end in onFailure rather than in an answer.
        assertEquals(-1, await(cb -> Profile.getProfile("", cb)));
    }

    @Test
    public void linkWithoutNetworkIsRetriedAtNextStart() throws Exception {
        Profile.start(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later. With none active, the link
        // fails and must be kept as a retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-1, await(cb -> Profile.link("U3", "member-8", false, cb)));
        assertTrue(Profile.hasRetry());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Starting again with the network back sends the kept link. The wait covers that
        // asynchronous send, after which the retry must be cleared.
        Profile.start(app);
        waitUntil(() -> ProfileRoutes.LINKS.containsKey("U3") && ProfileRoutes.LINKS.get("U3").contains("member-8"));
        assertFalse(Profile.hasRetry());
    }
}
