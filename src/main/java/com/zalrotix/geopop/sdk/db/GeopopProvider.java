/*
 * Content provider over a single SQLite table, notifications, kept in geopop.db. onCreate only
 * builds the open helper, and the database file is opened on the first query or write. Every
 * operation ignores the URI path and acts on the whole table under the caller's selection. Writes
 * call notifyChange, so cursors returned by query are told to reload.
 */
package com.zalrotix.geopop.sdk.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Geopop's notifications (geopop.db, table notifications), at content://&lt;package&gt;.geopop/notifications.
 */
public class GeopopProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".geopop/notifications");
    }

    @Override
    public boolean onCreate() {
        // Version 1 schema; onUpgrade does nothing, so changing this number leaves the existing
        // table as it is.
        helper = new SQLiteOpenHelper(getContext(), "geopop.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file does not exist yet; read defaults to 0, so rows
                // inserted without it count as unread.
                db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, type TEXT, rule_id INTEGER, action_id INTEGER,"
                        + " notification_id INTEGER, send_time INTEGER, read INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // When no sort order is given, rows come back newest first by send_time.
        Cursor cursor = helper.getReadableDatabase().query("notifications", projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : "send_time DESC");
        // Registers the cursor for change notifications on this URI, so the notifyChange calls in
        // the write methods reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws an SQLException on failure instead of returning -1; the new row id
        // is appended to the URI, so row 5 gives .../notifications/5.
        Uri row = ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow("notifications", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("notifications", values, selection, selectionArgs);
        // Notifies the URI as given, even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("notifications", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
