package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import jp.quavalor.popinfo.sdk.callback.PopinfoBaseCallback;

/**
 * Activities of the app, and the two ways the SDK tells the app what happened: the callback class
 * named by meta-data POPINFO_CALLBACK_CLASS (a PopinfoBaseCallback) and local broadcasts
 * "jp.quavalor.popinfo.sdk.callback.&lt;name&gt;" to the receiver registered with Popinfo.registerReceiver.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    public static boolean isActivityAvailable(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The app's launcher activity, or null.
     */
    public static Class<?> getLaunchActivity(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            return launch == null ? null : Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            PLog.e(e);
            return null;
        }
    }

    public static void handleLocation(Context context, Location location) {
        getCallback(context).onUpdateLocation(context, location);
    }

    public static void notifyPopinfoId(Context context, String popinfoId) {
        getCallback(context).onGotPopinfoId(context, popinfoId);
        broadcast(context, "onGotPopinfoId");
    }

    /**
     * The app's callback, or the SDK's no-op one when the app names none.
     */
    public static PopinfoBaseCallback getCallback(Context context) {
        String name = ResourceHelper.resolveClassName(context, ManifestConfig.getString(context, "POPINFO_CALLBACK_CLASS"));
        try {
            return name == null ? new PopinfoBaseCallback() : (PopinfoBaseCallback) Class.forName(name).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            PLog.e(e);
            return new PopinfoBaseCallback();
        }
    }

    public static void broadcast(Context context, String callbackName) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("jp.quavalor.popinfo.sdk.callback." + callbackName));
    }
}
