package jp.quavalor.popinfo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import jp.co.valralor.RocketBox.AppTest;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the popinfo tests share: the service run with an action, and the device registered with the server. */
public abstract class PopinfoTest extends AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Android gives each process one LocalBroadcastManager; Robolectric starts a new application per test. */
    @Before
    public void newLocalBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs PopinfoService with the intent, as Android hands it over. */
    protected void run(Intent intent) {
        Robolectric.buildIntentService(PopinfoService.class, intent).create().get().onHandleIntent(intent);
    }

    protected void run(String action) {
        run(new Intent(app, PopinfoService.class).setAction(action));
    }

    /** The actions of the services started since the last call. */
    protected List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The device as after the user's opt-in: a popinfo ID and a token the server holds. */
    protected void register() {
        PrefsStore.putBoolean(app, "popinfo_enabled", true);
        PrefsStore.putBoolean(app, "popinfo_location_enabled", true);
        run(PopinfoService.ACTION_GET_POPINFO_ID);
        run(PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        startedActions();
    }
}
