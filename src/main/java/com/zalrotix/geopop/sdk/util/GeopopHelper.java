package com.zalrotix.geopop.sdk.util;

import android.content.Context;

import com.zalrotix.geopop.sdk.db.NotificationDatabase;
import com.zalrotix.geopop.sdk.model.UserNotification;

import java.util.ArrayList;

import jp.quavalor.popinfo.sdk.Popinfo;

/**
 * The app's geopop set-up: resources by name, and the classes named by manifest meta-data
 * GEOPOP_SERVICE_CLASS (the main service, a GeopopService) and GEOPOP_NOTIFICATION_CALLBACK_CLASS
 * (a NotificationCallback).
 */
public final class GeopopHelper {

    private GeopopHelper() {
    }

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static ArrayList<UserNotification> getNotifications(Context context) {
        return NotificationDatabase.getNotifications(context);
    }

    public static Class<?> getServiceClass(Context context) {
        return metaDataClass(context, "GEOPOP_SERVICE_CLASS");
    }

    public static Class<?> getCallbackClass(Context context) {
        return metaDataClass(context, "GEOPOP_NOTIFICATION_CALLBACK_CLASS");
    }

    /**
     * Keeps the popinfo ID with this install's zalrotix UID (the one kept before, if any).
     */
    public static void registerPopinfoId(Context context) {
        PrefsStore store = new PrefsStore(context);
        String kept = store.prefs.getString("zalrotix_uid", null);
        if (kept != null) {
            ZalrotixUid.set(kept);
        }
        store.prefs.edit().putString("zalrotix_uid", ZalrotixUid.get()).putString("popinfo_id", Popinfo.getPopinfoId(context)).apply();
    }

    private static Class<?> metaDataClass(Context context, String name) {
        String className = MetaDataReader.getMetaData(context).getString(name);
        try {
            return className == null ? null : Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
