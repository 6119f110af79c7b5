package com.zalrotix.geopop.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The popinfo SDK's settings (popinfo_*), which it keeps in the default preferences.
 */
public final class PopinfoPrefs {

    private PopinfoPrefs() {
    }

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
