package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The SDK's settings and state, kept in the default SharedPreferences (where the defaults of
 * xml/popinfo_prefs_default_values and the settings screen put them).
 */
public final class PrefsStore {

    private PrefsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * A flag the SDK sets itself (popinfo_active, popinfo_event_tracking_enabled): off until set.
     */
    public static boolean getFlag(Context context, String key) {
        return getBoolean(context, key);
    }

    /**
     * Returns null when the key is not set.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    /**
     * The location interval in ms; the setting "popinfo_location_interval" holds seconds.
     */
    public static long getLocationInterval(Context context) {
        try {
            return Long.parseLong(prefs(context).getString("popinfo_location_interval", "300")) * 1000L;
        } catch (NumberFormatException e) {
            return 300000L;
        }
    }

    /**
     * Registered: the popinfo server holds this device's push token.
     */
    public static boolean isRegistered(Context context) {
        return getString(context, "popinfo_server_registered_id") != null;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setLastSyncTime(Context context, long time) {
        putLong(context, "popinfo_last_sync_time", time);
    }

    public static void setLastLocationTime(Context context, long time) {
        putLong(context, "popinfo_last_location_time", time);
    }

    public static void setLastCheckTime(Context context, long time) {
        putLong(context, "popinfo_last_check_time", time);
    }

    public static void setLocationRequestTime(Context context, long time) {
        putLong(context, "popinfo_location_request_time", time);
    }

    public static void setRegistrationId(Context context, String registrationId) {
        putString(context, "popinfo_registration_id", registrationId);
    }
}
