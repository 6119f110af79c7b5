package jp.quavalor.popinfo.sdk.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.common.ActivityUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start of the SDK in an app: the user's opt-in, the version of the server API the
 * registration was made with (popinfo_updated_api_version, now 3), and the alarms.
 */
public class ApiVersionManager {

    private static final int API_VERSION = 3;

    protected ApiVersionManager() {
    }

    /**
     * Tells the server of a registration made with an older API version.
     */
    public static void prepare(Context context) {
        if (isApiVersionChanged(context)) {
            ResourceHelper.sendAction(context, PopinfoService.ACTION_SEND_API_VERSION_CHANGED);
        }
    }

    public static void start(Context context) {
        if (PrefsStore.getFlag(context, "popinfo_active")) {
            AlarmScheduler.checkAlarms(context);
        }
    }

    /**
     * Until the user has answered, asks on the activity whether the app may send push messages and
     * use the location; the answer sets popinfo_enabled and popinfo_location_enabled, goes to the
     * app (onOptInStarted / onOptInEnded) and starts the SDK again; a device registered while the
     * question was open fetches its messages on "Allow".
     */
    public static void startWithActivity(final Context context) {
        if (PrefsStore.getBoolean(context, "popinfo_opt_in_done")) {
            return;
        }
        ActivityUtils.getCallback(context).onOptInStarted(context);
        ActivityUtils.broadcast(context, "onOptInStarted");
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean optIn = which == DialogInterface.BUTTON_POSITIVE;
                PrefsStore.putBoolean(context, "popinfo_enabled", optIn);
                PrefsStore.putBoolean(context, "popinfo_location_enabled", optIn);
                PrefsStore.putBoolean(context, "popinfo_opt_in_done", true);
                ActivityUtils.getCallback(context).onOptInEnded(context, optIn, optIn);
                ActivityUtils.broadcast(context, "onOptInEnded");
                if (optIn && PrefsStore.isRegistered(context)) {
                    ResourceHelper.sendAction(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO");
                }
                Popinfo.start(context);
            }
        };
        new AlertDialog.Builder(context)
                .setMessage(ResourceHelper.getString(context, "popinfo_opt_in_message"))
                .setPositiveButton(ResourceHelper.getString(context, "popinfo_opt_in_allow"), listener)
                .setNegativeButton(ResourceHelper.getString(context, "popinfo_opt_in_deny"), listener)
                .setCancelable(false)
                .show();
    }

    public static void saveApiVersion(Context context) {
        PrefsStore.putInt(context, "popinfo_updated_api_version", API_VERSION);
    }

    public static boolean isApiVersionChanged(Context context) {
        return PrefsStore.isRegistered(context) && PrefsStore.getInt(context, "popinfo_updated_api_version") != API_VERSION;
    }

    public static boolean sendApiVersionChanged(Context context) {
        try {
            PopinfoServer.post(context, "version", new JSONObject().put("api_version", API_VERSION).put("sdk_version", Popinfo.getVersionName()));
            return true;
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return false;
        }
    }
}
