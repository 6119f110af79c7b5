/*
 * Opens the app's SQLite file and defines its two tables, bookmark and kokocamera, each an integer
 * primary key plus a non-null blob. An upgrade drops both tables and recreates them empty.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 当アプリ用SQliteOpenHelper
 */
public class SQLiteOpenHelperEx extends SQLiteOpenHelper {
    static final String DB_NAME = "rocketbox.db";
    /**
     * Raising this value makes existing installs run onUpgrade, which throws away every stored row
     * in both tables.
     */
    static final int DB_VERSION = 1;
    public SQLiteOpenHelperEx(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        sql = "CREATE TABLE bookmark(id INTEGER PRIMARY KEY, data BLOB NOT NULL);";
        db.execSQL(sql);
        sql = "CREATE TABLE kokocamera(id INTEGER PRIMARY KEY, data BLOB NOT NULL);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        sql = "DROP TABLE kokocamera;";
        db.execSQL(sql);
        sql = "DROP TABLE bookmark;";
        db.execSQL(sql);
        // The tables are rebuilt through onCreate, so both paths share one schema.
        onCreate(db);
    }
}
