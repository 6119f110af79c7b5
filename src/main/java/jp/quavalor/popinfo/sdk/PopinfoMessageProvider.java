/*
 * Stores messages in a SQLite table and serves them through a content provider with two URI forms:
 * the whole table, or one row by numeric id. DatabaseHelper creates the schema and migrates older
 * database versions by adding columns. When that fails or the version is unknown, it drops and
 * recreates the table. update, delete and query route by the URI matcher and notify or register
 * observers on the URI, while insert replaces rows by primary key and stamps a creation time. The
 * static helpers limitMessages and updateReadFlag go through the ContentResolver, so their changes
 * reach observers the same way.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import jp.quavalor.popinfo.sdk.core.MessageLimits;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.MessageUris;

/**
 * Implementation of ContentProvider for popinfo SDK messages.
 */
public final class PopinfoMessageProvider extends ContentProvider {

    /**
     * SQLite Helper to manage the messages database.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Constructor for DatabaseHelper.
         *
         * @param context app context.
         */
        DatabaseHelper(final Context context) {
            // Database file name and schema version 4; opening a file with a lower version
            // triggers onUpgrade.
            super(context, "popinfo.db", null, 4);
        }

        /**
         * Drops and recreates SQLite tables.
         * @param db a SQLite database object.
         */
        private void recreateTables(final SQLiteDatabase db) {
            // Deletes every stored message; used whenever a migration cannot finish.
            db.execSQL("DROP TABLE IF EXISTS messages");
            onCreate(db);
        }

        /**
         * Adds the category column; recreates the tables on failure.
         *
         * @param db a SQLite database object.
         */
        private boolean addCategoryColumn(final SQLiteDatabase db) {
            try {
                // Existing rows receive an empty category. A failed ALTER, for example when the
                // column already exists, drops and rebuilds the table and returns false.
                db.execSQL("ALTER TABLE messages ADD COLUMN category TEXT DEFAULT ''");
            } catch (Exception e) {
                PLog.e(e);
                recreateTables(db);
                return false;
            }
            return true;
        }

        /**
         * Adds the read flag column; recreates the tables on failure.
         *
         * @param db a SQLite database object.
         */
        private boolean addReadColumn(final SQLiteDatabase db) {
            try {
                // Existing rows default to read = 1, so messages stored before this column count
                // as read; a failure rebuilds the table and returns false.
                db.execSQL("ALTER TABLE messages ADD COLUMN read INTEGER DEFAULT 1");
            } catch (Exception e) {
                PLog.e(e);
                recreateTables(db);
                return false;
            }
            return true;
        }

        /**
         * Creates a SQLite table.
         *
         * @param db a SQLite database object.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // The full current schema. The index on sent descending serves the default sort order
            // and the per-category cutoff subquery in limitMessages.
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY,type TEXT,test INTEGER,shop TEXT,icon TEXT,title TEXT,content_type TEXT,content TEXT,url TEXT,sent INTEGER,category TEXT,created INTEGER,read INTEGER);");
            db.execSQL("CREATE INDEX messages_sent_index ON messages (sent DESC);");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Each case brings an older version up to the current schema. Version 3 lacks read,
            // version 2 lacks category and read, and version 1 also lacks type, test and
            // content_type. Any other old version loses all its data.
            switch (oldVersion) {
            case 2:
                if (!addCategoryColumn(db)) {
                    recreateTables(db);
                    break;
                }
                if (!addReadColumn(db)) {
                    recreateTables(db);
                    break;
                }
                break;

            case 3:
                if (!addReadColumn(db)) {
                    recreateTables(db);
                    break;
                }
                break;

            case 1:
                PLog.w("Upgrading database from version " + oldVersion + " to " + newVersion);
                // The three ALTERs commit together; if any fails, the whole group rolls back and
                // is logged, and the migration still continues with the later columns.
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT");
                    db.execSQL("ALTER TABLE messages ADD COLUMN test INTEGER");
                    db.execSQL("ALTER TABLE messages ADD COLUMN content_type TEXT");
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    PLog.e(e);
                } finally {
                    db.endTransaction();
                }

                if (!addCategoryColumn(db)) {
                    recreateTables(db);
                    break;
                }

                if (!addReadColumn(db)) {
                    recreateTables(db);
                    break;
                }

                break;

            default:
                PLog.w("Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
                recreateTables(db);
                break;
            }
        }
    }

    /**
     * DatabaseHelper object.
     */
    private DatabaseHelper dbHelper;

    /**
     * UriMatcher object to match incoming URI.
     */
    private static volatile UriMatcher uriMatcher;

    /**
     * Returns a UriMatcher object.
     *
     * @return UriMatcher object.
     */
    private UriMatcher getUriMatcher() {
        // Built lazily because the authority depends on the package name, which needs a context.
        // Code 1 is the table and code 2 a single row. Concurrent first calls may each build a
        // matcher, but the matchers are identical.
        if (uriMatcher == null) {
            String authority = getContext().getPackageName() + ".popinfo";
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(authority, "messages", 1);
            matcher.addURI(authority, "messages/#", 2);
            uriMatcher = matcher;
        }

        return uriMatcher;
    }

    /**
     * Deletes old messages exceeded limit for each category.
     *
     * @param context app context.
     */
    public static void limitMessages(final Context context) {
        // select distinct category from messages
        ContentResolver cr = context.getContentResolver();
        // Collects each distinct category so the cap is applied per category.
        String[] projection = { "DISTINCT category" };
        Cursor cursor = cr.query(MessageUris.getMessagesUri(context), projection, null, null, null);
        if (cursor == null) {
            PLog.e("limitMessages() failed. (Cursor is null)");
            return;
        }

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                String category = String.valueOf(cursor.getString(0));
                // Deletes rows in the category whose sent time is at or below that of the first
                // row past the limit. With limit 3 and sent values 50, 40, 30, 20, 10, OFFSET 3
                // picks 20, so 20 and 10 are removed. If the category has no more rows than the
                // limit, the subquery yields NULL and nothing is deleted. Rows that tie the cutoff
                // time are deleted too.
                String selection = String.format(
                        "%s=%s AND %s <= (SELECT %s FROM %s WHERE %s=%s ORDER BY %s DESC LIMIT 1 OFFSET %d)",
                        "category", "?", "sent", "sent",
                        "messages", "category", "?", "sent",
                        MessageLimits.getLimit(context));
                // The category is bound twice: once for the outer filter and once for the
                // subquery.
                cr.delete(MessageUris.getMessagesUri(context), selection, new String[] { category, category });
                cursor.moveToNext();
            }
        }

        // cleanup
        cursor.close();
    }

    /**
     * Updates 'read' flag for specified ID.
     *
     * @param context   app context.
     * @param id   message primary id.
     * @param read to read or not.
     */
    public static boolean updateReadFlag(final Context context, final String id, final int read) {
        PLog.d("<MessageProvider> updateReadFlag()");
        boolean result = false;
        String where = "_id=?";
        String[] args = { id };
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("read", read);
        // Returns true when at least one row matched the id.
        result = cr.update(MessageUris.getMessagesUri(context), values,
                where, args) > 0;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getType(final Uri uri) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onCreate() {
        // Only constructs the helper; the database file is opened, created or upgraded on the
        // first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int update(final Uri uri, final ContentValues values, final String where, final String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (getUriMatcher().match(uri)) {
        case 1:
            count = db.update("messages", values, where, whereArgs);
            break;

        case 2:
            // For messages/#, the second path segment is the row id, and any caller where clause
            // is ANDed with it inside parentheses.
            String id = uri.getPathSegments().get(1);
            count = db.update("messages", values, "_id=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies observers of the URI even when no row changed, so cursors registered through
        // setNotificationUri in query can reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int delete(final Uri uri, final String where, final String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (getUriMatcher().match(uri)) {
        case 1:
            count = db.delete("messages", where, whereArgs);
            break;

        case 2:
            String id = uri.getPathSegments().get(1);
            // Handles the row id and the caller's where clause the same way update does.
            count = db.delete("messages", "_id=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (getUriMatcher().match(uri)) {
        case 1:
            qb.setTables("messages");
            break;

        case 2:
            qb.setTables("messages");
            // Row URIs restrict the query to that id, combined with the caller's selection.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // Without a sort order, results come newest first by sent time.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "sent DESC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Lets the returned cursor observe change notifications sent for this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Uri insert(final Uri uri, final ContentValues initialValues) {
        // Inserts go only to the table URI; a row URI is rejected.
        if (getUriMatcher().match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Copied so the caller's values stay unchanged when created is added.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // created defaults to the insert time unless the caller supplies it.
        Long now = Long.valueOf(System.currentTimeMillis());
        if (!values.containsKey("created")) {
            values.put("created", now);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replace overwrites any existing row with the same primary key. shop is the null-column
        // hack that lets an empty value set insert a row of NULLs. A result of -1 means failure
        // and falls through to the exception.
        long rowId = db.replace("messages", "shop", values);
        if (rowId >= 0) {
            // Observers are notified on the new row's URI, built from the returned row id.
            Uri messageUri = ContentUris.withAppendedId(MessageUris.getMessagesUri(getContext()),
                    rowId);
            getContext().getContentResolver().notifyChange(messageUri, null);
            return messageUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }
}
