/*
 * Wraps the private preferences file com.zalrotix.geopop. The static getters open it afresh on
 * each call. Setters use apply, which writes to disk in the background, but later reads in the
 * same process see the new value at once.
 */
package com.zalrotix.geopop.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Geopop's settings and state (preferences "com.zalrotix.geopop"); the intervals are in seconds.
 */
public class PrefsStore {

    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences("com.zalrotix.geopop", Context.MODE_PRIVATE);
    }

    public void setEcaLastUpdateTime(long time) {
        prefs.edit().putLong("eca_last_update_time", time).apply();
    }

    public static void setProfileLastUpdateTime(Context context, long time) {
        new PrefsStore(context).prefs.edit().putLong("profile_last_update_time", time).apply();
    }

    public static int getEcaInterval(Context context) {
        // Defaults to 3600 seconds, one hour, until something stores eca_interval.
        return new PrefsStore(context).prefs.getInt("eca_interval", 3600);
    }

    public static long getEcaUpdateInterval(Context context) {
        // Widens the same stored int to a long; there is no separate key.
        return getEcaInterval(context);
    }

    public static int getProfileInterval(Context context) {
        // Defaults to 86400 seconds, one day.
        return new PrefsStore(context).prefs.getInt("profile_interval", 86400);
    }

    public static long getProfileUpdateInterval(Context context) {
        return getProfileInterval(context);
    }

    public static boolean getProfileUse(Context context) {
        // Profile updates stay on unless profile_use has been stored as false.
        return new PrefsStore(context).prefs.getBoolean("profile_use", true);
    }

    public static boolean isProfileUpdateEnabled(Context context) {
        return getProfileUse(context);
    }

    public static boolean getServerSync(Context context) {
        // Server sync stays off until server_sync is stored as true.
        return new PrefsStore(context).prefs.getBoolean("server_sync", false);
    }
}
