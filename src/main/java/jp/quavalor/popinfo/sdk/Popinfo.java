package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.List;

import jp.quavalor.popinfo.sdk.bluetooth.BluetoothStateHandler;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.boradcast.ReceiverRegistry;
import jp.quavalor.popinfo.sdk.core.ContextChecker;
import jp.quavalor.popinfo.sdk.core.ApiVersionManager;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.LifecycleRegistrar;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

/**
 * Entry point class for popinfo SDK.
 */
public final class Popinfo {

    private Popinfo() {
        // prevent instantiation
    }

    /**
     * Starts popinfo SDK.
     *
     * @param context context.
     */
    public static void start(final Context context) {
        PLog.i("Starting popinfo");

        // Lifecycle callbacks are registered here only for an Activity context; any other context
        // registers none in this method.
        if (context instanceof Activity) {
            registerLifecycleCallbacks(((Activity) context).getApplication());
        }

        // Both conditions must hold: ContextChecker must accept the context, and it must be an
        // Activity.
        if (ContextChecker.check(context) && context instanceof Activity) {
            ApiVersionManager.startWithActivity(context);
        }

        if (PrefsStore.getBoolean(context, "popinfo_enabled")) {
            // Runs only when popinfo_enabled is true. readAgain=true re-applies the XML defaults
            // on every start, but Android does not overwrite values that are already stored.
            PreferenceManager.setDefaultValues(
                    context,
                    ResourceHelper.getIdentifier(context, "popinfo_prefs_default_values", "xml"),
                    true);
        }

        // Bluetooth state handling is initialised before ApiVersionManager, and prepare always
        // runs before start.
        BluetoothStateHandler.init(context);
        ApiVersionManager.prepare(context);
        ApiVersionManager.start(context);
    }

    /**
     * Returns the current popinfo ID.
     *
     * @param context context.
     * @return popinfo ID.
     */
    public static String getPopinfoId(final Context context) {
        return PrefsStore.getString(context, "popinfo_id");
    }

    /**
     * Registers a local broadcast receiver.
     *
     * @param context  Application context.
     * @param listener Local Broadcast receiver.
     */
    public static void registerReceiver(final Context context, final PopinfoLocalBroadcastReceiver listener) {
        ReceiverRegistry.getInstance().register(context, listener);
    }

    /**
     * Unregisters popinfo local broadcast receiver.
     *
     * @param context  Application context.
     */
    public static void unregisterReceiver(final Context context) {
        ReceiverRegistry.getInstance().unregister(context);
    }


    /**
     * Tracks a custom event.
     *
     * @param context   Application context.
     * @param eventType Custom event type.
     * @return          tracking result.
     */
    public static boolean trackEvent(final Context context, final String eventType, final List<PopinfoEventItem> eventDetails) {
        return EventTracker.track(context, eventType, eventDetails);
    }

    /**
     * Registered to receive activity lifecycle callbacks.
     *
     * @param app Application object.
     */
    public static void registerLifecycleCallbacks(Application app) {
        // Activity lifecycle callbacks need API 14, so older devices register nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            LifecycleRegistrar.register(app);
        }
    }

    /**
     * Returns the SDK version name.
     * 
     * @return string version name.
     */
    public static String getVersionName() {
        // Encodes the same digits as getVersionCode: 3.6.4 corresponds to 364.
        return String.format("%d.%d.%d", 3, 6, 4);
    }

    /**
     * Returns the SDK version code.
     * 
     * @return version code.
     */
    public static int getVersionCode() {
        return 364;
    }
}
