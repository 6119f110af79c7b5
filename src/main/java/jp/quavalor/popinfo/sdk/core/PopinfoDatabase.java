/*
 * Opens the SDK's own SQLite file and creates its two tables on first use. One helper is kept per
 * application context and rebuilt only if that context changes.
 */
package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's own records (popinfo_data.db): sent(info_id), the ids of the messages already
 * delivered, and do_not_retry(start, end), time windows in ms.
 */
public final class PopinfoDatabase {

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private PopinfoDatabase() {
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        Context app = context.getApplicationContext();
        // Synchronized, so concurrent first calls share one helper and its connection instead of
        // opening several.
        if (helper == null || helperContext != app) {
            helperContext = app;
            helper = new SQLiteOpenHelper(app, "popinfo_data.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The primary key is what lets MessageStore's conflict-ignoring insert detect
                    // a message already delivered.
                    db.execSQL("CREATE TABLE sent (info_id INTEGER PRIMARY KEY)");
                    db.execSQL("CREATE TABLE do_not_retry (start INTEGER, end INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
