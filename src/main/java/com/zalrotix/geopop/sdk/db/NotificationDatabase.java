/*
 * Reads every notification row through GeopopProvider's content URI and maps each one to a
 * UserNotification. The list comes back newest first because the provider's default sort applies.
 */
package com.zalrotix.geopop.sdk.db;

import android.content.Context;
import android.database.Cursor;

import com.zalrotix.geopop.sdk.model.UserNotification;

import java.util.ArrayList;

/**
 * Geopop's notifications as UserNotifications, newest first.
 */
public final class NotificationDatabase {

    private NotificationDatabase() {
    }

    public static ArrayList<UserNotification> getNotifications(Context context) {
        ArrayList<UserNotification> notifications = new ArrayList<UserNotification>();
        // A null projection and null sort order pass straight through, so all columns are
        // returned, sorted by send_time descending.
        Cursor cursor = context.getContentResolver().query(GeopopProvider.getContentUri(context), null, null, null, null);
        // A null cursor gives an empty list rather than an error.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                notifications.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return notifications;
    }

    public static UserNotification fromCursor(Cursor cursor) {
        // Columns are found by name, so a missing column throws IllegalArgumentException; read
        // becomes true for any non-zero value.
        return new UserNotification(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("type")),
                cursor.getLong(cursor.getColumnIndexOrThrow("rule_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("action_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("notification_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("send_time")),
                cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0);
    }
}
