package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

/**
 * The limits and switches of the SDK. A changed switch sets the alarms now missing or cancels its
 * alarm, and goes to the server with the user's settings; the callback gets whether the server took them.
 */
public final class MessageLimits {

    private MessageLimits() {
    }

    /**
     * The number of messages kept per category.
     */
    public static int getLimit(Context context) {
        return 50;
    }

    /**
     * The polling interval in minutes (setting "popinfo_getinfo_interval").
     */
    public static int getGetInfoInterval(Context context) {
        String interval = PrefsStore.getString(context, "popinfo_getinfo_interval");
        try {
            return interval == null ? 60 : Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    public static void setEventTrackingEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "popinfo_event_tracking_enabled", enabled);
    }

    public static void setPushEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        setSwitch(context, "popinfo_enabled", enabled, PopinfoService.GET_INFO_ALARM, callback);
    }

    public static void setLocationEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        setSwitch(context, "popinfo_location_enabled", enabled, PopinfoService.LOCATION_ALARM, callback);
    }

    private static void setSwitch(Context context, String key, boolean enabled, String alarm, PopinfoAsyncCallback<Boolean> callback) {
        PrefsStore.putBoolean(context, key, enabled);
        if (enabled) {
            AlarmScheduler.checkAlarms(context);
        } else {
            AlarmHelper.cancelAlarm(context, alarm);
        }
        sendUserStatus(context, callback);
    }

    /**
     * The mode is "all" or the sources between bars, e.g. "|gps|wifi|".
     */
    public static void setLocationSourceMode(Context context, String mode, PopinfoAsyncCallback<Boolean> callback) {
        PrefsStore.putString(context, "popinfo_location_mode", mode);
        sendUserStatus(context, callback);
    }

    /**
     * The sources gps, network, wifi and bluetooth; all four give "all".
     */
    public static void setLocationSources(Context context, boolean gps, boolean network, boolean wifi, boolean bluetooth,
            PopinfoAsyncCallback<Boolean> callback) {
        List<String> sources = new ArrayList<String>();
        boolean[] used = {gps, network, wifi, bluetooth};
        String[] names = {"gps", "network", "wifi", "bluetooth"};
        for (int i = 0; i < used.length; i++) {
            if (used[i]) {
                sources.add(names[i]);
            }
        }
        setLocationSourceMode(context, sources.size() == names.length ? "all" : "|" + TextUtils.join("|", sources) + "|", callback);
    }

    private static void sendUserStatus(final Context context, PopinfoAsyncCallback<Boolean> callback) {
        AsyncMessageApi.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContextChecker.sendUserStatus(context);
            }
        }, callback);
    }
}
