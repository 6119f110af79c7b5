package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.common.ActivityUtils;
import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the app is set up for the SDK (popinfo_active), and this device's registration with the
 * popinfo server: its popinfo ID, its push token and its settings.
 */
public class ContextChecker {

    protected ContextChecker() {
    }

    /**
     * Active when the manifest declares PopinfoService and PopinfoMessageProvider; an active SDK
     * without a popinfo ID asks for one.
     */
    public static boolean check(Context context) {
        PackageManager manager = context.getPackageManager();
        boolean active = manager.resolveService(new Intent(context, PopinfoService.class), 0) != null
                && manager.resolveContentProvider(context.getPackageName() + ".popinfo", 0) != null;
        PrefsStore.putBoolean(context, "popinfo_active", active);
        if (active && PrefsStore.getString(context, "popinfo_id") == null) {
            ResourceHelper.sendAction(context, PopinfoService.ACTION_GET_POPINFO_ID);
        }
        return active;
    }

    /**
     * Registers the app with the server for a popinfo ID, then registers the push token; on failure
     * asks again after 5 minutes.
     */
    public static void requestPopinfoId(Context context) {
        if (PrefsStore.getString(context, "popinfo_id") != null) {
            return;
        }
        try {
            JSONObject response = PopinfoServer.post(context, "register",
                    new JSONObject().put("package", context.getPackageName()).put("sdk_version", Popinfo.getVersionName()));
            PrefsStore.putString(context, "popinfo_id", response.getString("popinfo_id"));
            ResourceHelper.sendAction(context, PopinfoService.ACTION_REGISTER_GCM_TOKEN);
        } catch (IOException | JSONException e) {
            PLog.e(e);
            AlarmHelper.setAlarm(context, SystemClock.elapsedRealtime() + 5 * 60 * 1000, PopinfoService.ACTION_GET_POPINFO_ID);
        }
    }

    /**
     * Sends the push token (popinfo_registration_id) for the popinfo ID; once the server has it, the
     * app is told (onTokenRegistered) and the messages kept for this device are fetched (GET_INFO).
     */
    public static boolean updateToken(Context context) {
        String token = PrefsStore.getString(context, "popinfo_registration_id");
        try {
            PopinfoServer.post(context, "token", new JSONObject().put("token", token));
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return false;
        }
        PrefsStore.putString(context, "popinfo_server_registered_id", token);
        ActivityUtils.getCallback(context).onTokenRegistered(context, PrefsStore.getString(context, "popinfo_id"));
        ActivityUtils.broadcast(context, "onTokenRegistered");
        ResourceHelper.sendAction(context, "jp.quavalor.popinfo.sdk.intent.GET_INFO");
        return true;
    }

    /**
     * Sends the user's settings; true when the server took them.
     */
    public static boolean sendUserStatus(Context context) {
        try {
            PopinfoServer.post(context, "status", new JSONObject()
                    .put("enabled", PrefsStore.getBoolean(context, "popinfo_enabled"))
                    .put("location_enabled", PrefsStore.getBoolean(context, "popinfo_location_enabled"))
                    .put("location_mode", PrefsStore.getString(context, "popinfo_location_mode"))
                    .put("app_version", appVersion(context)));
            PrefsStore.setLastCheckTime(context, System.currentTimeMillis());
            return true;
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return false;
        }
    }

    /**
     * After an update of the app, sends the user's settings with the new version once.
     */
    public static void checkUpdateStatus(Context context) {
        int version = appVersion(context);
        if (version != PrefsStore.getInt(context, "popinfo_app_version") && sendUserStatus(context)) {
            PrefsStore.putInt(context, "popinfo_app_version", version);
        }
    }

    private static int appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
