/*
 * Static facade over the SDK's settings and notification store: getters and setters for interval,
 * profile and sync options wrap PrefsStore, popinfo display flags are read from PopinfoPrefs with
 * false as default, and notification queries go through NotificationDatabase or GeopopHelper.
 * isGeopopStarted combines the system's running-service list with the running flag on
 * GeopopApplication. trackEventAirstampUid sends a Popinfo event only when the UUID differs from
 * the one last stored, and updateEca asks GeopopIntentService to refresh its rules.
 */
package com.zalrotix.geopop.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrotix.geopop.sdk.util.PopinfoPrefs;
import com.zalrotix.geopop.sdk.util.PrefsStore;
import com.zalrotix.geopop.sdk.util.GeopopHelper;
import com.zalrotix.geopop.sdk.db.NotificationDatabase;
import com.zalrotix.geopop.sdk.model.UserNotification;
import com.zalrotix.geopop.sdk.service.GeopopIntentService;

import java.util.ArrayList;
import java.util.Iterator;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

public class GeopopUtil {

    public static final String ACTION_LOG = "com.zalrotix.geopop.sdk.LOG";
    public static final String EXTRA_LOG = "EXTRA_LOG";

    /**
     * Package-private constructor; callers use the static methods.
     */
    GeopopUtil() {}

    public static int getEcaInterval(Context context) {
        return PrefsStore.getEcaInterval(context);
    }

    /**
     * Linear scan of the full list from NotificationDatabase, not GeopopHelper.getNotifications as
     * the list and count methods use; returns the first match by id, or null when none matches.
     */
    public static UserNotification getGeopopMessage(Context context, int logId) {
        ArrayList<UserNotification> notifications = NotificationDatabase.getNotifications(context);
        for (UserNotification notification : notifications) {
            if (notification.getId() == logId) {
                return notification;
            }
        }

        return null;
    }

    public static boolean getPopinfoPopupEnabled(Context context) {
        SharedPreferences preferences = PopinfoPrefs.get(context);
        // A missing key yields false, so each popinfo display option is off until stored.
        return preferences.getBoolean("popinfo_popup_enabled", false);
    }

    public static boolean getPopinfoShowLockscreenEnabled(Context context) {
        SharedPreferences preferences = PopinfoPrefs.get(context);
        return preferences.getBoolean("popinfo_show_on_lockscreen_enabled", false);
    }

    public static Uri getPopinfoSound(Context context) {
        int resId = GeopopHelper.getResourceId(context, "popinfo_alarm", "raw");
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    public static boolean getPopinfoSoundEnabled(Context context) {
        SharedPreferences preferences = PopinfoPrefs.get(context);
        return preferences.getBoolean("popinfo_sound_enabled", false);
    }

    public static long[] getPopinfoVibration(Context context) {
        int patternResId = GeopopHelper.getResourceId(context, "popinfo_vibration_pattern", "array");
        int[] patternIntegerArray = context.getResources().getIntArray(patternResId);

        // Widens each int of the array resource into a same-length long array, e.g. {0, 300, 200}
        // becomes {0L, 300L, 200L}; an empty resource gives an empty array.
        long[] pattern = new long[patternIntegerArray.length];

        int i = 0;
        while (i < patternIntegerArray.length) {
            pattern[i] = patternIntegerArray[i];
            i++;
        }

        return pattern;
    }

    public static boolean getPopinfoVibrationEnabled(Context context) {
        SharedPreferences preferences = PopinfoPrefs.get(context);
        return preferences.getBoolean("popinfo_vibration_enabled", false);
    }

    public static int getProfileInterval(Context context) {
        return PrefsStore.getProfileInterval(context);
    }

    public static boolean getProfileUse(Context context) {
        return PrefsStore.getProfileUse(context);
    }

    public static boolean getServerSync(Context context) {
        return PrefsStore.getServerSync(context);
    }

    /**
     * Counts entries whose isRead is false; an empty list gives 0.
     */
    public static int getUnreadGeopopCount(Context context) {
        int count = 0;

        ArrayList<UserNotification> notifications = GeopopHelper.getNotifications(context);
        Iterator<UserNotification> it = notifications.iterator();
        while (it.hasNext()) {
            UserNotification notification = it.next();
            if (!notification.isRead()) {
                count = count + 1;
            }
        }

        return count;
    }

    public static ArrayList<UserNotification> getUserNotifications(Context context) {
        return GeopopHelper.getNotifications(context);
    }

    public static boolean isGeopopStarted(Context context) {
        boolean running = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Queries every running service and stops at the first whose class name equals the service
        // class from GeopopHelper; a null service class never matches.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            Class serviceClass = GeopopHelper.getServiceClass(context);
            if (serviceClass != null && info.service.getClassName().equals(serviceClass.getName())) {
                running = true;
                break;
            }
        }

        // Both conditions must hold: the service is listed and the application is a
        // GeopopApplication whose running flag is true, so a listed service with the flag false
        // still yields false.
        return running && context.getApplicationContext() instanceof GeopopApplication
                && ((GeopopApplication) context.getApplicationContext()).isRunning();
    }

    /**
     * Compares the type string to "localpush" exactly, case-sensitive.
     */
    public static boolean isLocalPushMessage(UserNotification notification) {
        return notification.getType().equals("localpush");
    }

    /**
     * Only a GeopopApplication receives the flag; any other application class leaves it unchanged.
     */
    public static void setDebag(Context context, boolean isDebug) {
        if (context.getApplicationContext() instanceof GeopopApplication) {
            ((GeopopApplication) context.getApplicationContext()).setDebug(isDebug);
        }
    }

    /**
     * Each setter builds a PrefsStore and writes one key with apply(), which commits
     * asynchronously; reads go through PrefsStore's static getters.
     */
    public static void setEcaInterval(Context context, int interval) {
        new PrefsStore(context).prefs.edit().putInt("eca_interval", interval).apply();
    }

    public static void setProfileInterval(Context context, int interval) {
        new PrefsStore(context).prefs.edit().putInt("profile_interval", interval).apply();
    }

    public static void setProfileUse(Context context, boolean useProfile) {
        new PrefsStore(context).prefs.edit().putBoolean("profile_use", useProfile).apply();
    }

    public static void setServerSync(Context context, boolean serverSync) {
        new PrefsStore(context).prefs.edit().putBoolean("server_sync", serverSync).apply();
    }

    /**
     * AirStampのUUIDをイベントで送信する
     *
     * @param context コンテキスト
     * @param uuid    AirStampのUUID
     */
    public static void trackEventAirstampUid(Context context, String uuid) {
        //前回と同じUIDを連続で送信しないようにする
        PrefsStore prefsStore = new PrefsStore(context);
        String old = prefsStore.prefs.getString("air_stamp_uid", null);
        // TextUtils.equals counts two nulls as equal, so e.g. stored "A" and uuid "A" sends
        // nothing, while uuid "B" sends the event and then stores "B".
        if (!TextUtils.equals(old, uuid)) {
            if (context != null) {
                ArrayList<PopinfoEventItem> items = new ArrayList<>();
                items.add(new PopinfoEventItem("airStampUid", uuid));
                Popinfo.trackEvent(context, "airstamp.register", items);
            }

            //送信したらUUIDを保存する
            SharedPreferences.Editor editor = prefsStore.prefs.edit();
            editor.putString("air_stamp_uid", uuid);
            editor.apply();
        }

    }


    /**
     * Refreshes the ECA rule first and the segment rule second.
     */
    public static void updateEca(Context context) {

        GeopopIntentService.updateEcaRule(context);
        GeopopIntentService.updateSegmentRule(context);
    }

}
