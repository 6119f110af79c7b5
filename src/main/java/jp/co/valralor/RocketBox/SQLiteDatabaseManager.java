/*
 * Stores Java-serialized BoxItem and KokocameraItem objects as blobs in two SQLite tables,
 * bookmark and kokocamera, keyed by the item's integer id. Each public static method builds its
 * own SQLiteOpenHelperEx, opens the database, does one operation and closes it before returning,
 * so no connection or state is shared between calls. Writes turn the item into bytes with
 * ObjectOutputStream and store them in the data column. Reads turn every row back into an object,
 * and the object-list readers return null instead of a partial list if any row fails. The id-only
 * readers read just the id column, with no deserializing.
 */
package jp.co.valralor.RocketBox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * DataBase Acess
 *
 */
public class SQLiteDatabaseManager {
    //-----------------------------------------------------------------------
    // bookmark
    //-----------------------------------------------------------------------
    /**
     * ブックマーク一覧を取得（読み込みに失敗した場合はnull）
     */
    public static List<BoxItem> selectBookmark(Context context) {
        // A fresh helper per call; its onCreate builds both tables the first time the database
        // file is opened.
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = "SELECT id,data FROM bookmark;";
        Cursor cursor = db.rawQuery(sql, null);
        // With zero rows the count below is 0, the loop never runs, and the result is an empty
        // list rather than null.
        cursor.moveToFirst();
        boolean succeeded = false;
        ByteArrayInputStream byteInput = null;
        ObjectInputStream objectInput = null;
        List<BoxItem> list = new ArrayList<BoxItem>();
        try {
            // The loop is driven by the row count, and each pass reads column 1 (data) of the
            // current row before stepping forward.
            for (int i = 0, cursor_cnt = cursor.getCount(); i < cursor_cnt; i++) {
                byte[] bytes = cursor.getBlob(1);
                byteInput = new ByteArrayInputStream(bytes);
                objectInput = new ObjectInputStream(byteInput);
                // A blob that does not deserialize, or that holds another class, throws here; the
                // catch below then leaves succeeded false and the whole call returns null.
                list.add((BoxItem)objectInput.readObject());
                objectInput.close();
                byteInput.close();
                cursor.moveToNext();
            }
            // Reached only when every row was read; any exception in the loop skips it.
            succeeded = true;
        } catch (Exception e) {
        } finally {
            // These closes cover the streams of the row that was being read when an exception
            // broke off the loop.
            try {
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (Exception e) {}
            try {
                if (byteInput != null) {
                    byteInput.close();
                }
            } catch (Exception e) {}
        }

        // The cursor and database are closed outside the try, so this runs on both the success and
        // the failure path.
        cursor.close();
        db.close();
        // For example, with three rows where the second is corrupt, the caller gets null, not a
        // one-element list.
        return succeeded ? list : null;
    }

    /**
     * ブックマークID一覧を取得
     */
    public static List<Integer> selectBookmarkId(Context context) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = "SELECT id FROM bookmark;";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0, cursor_cnt = cursor.getCount(); i < cursor_cnt; i++) {
            // Column 0 is id, the only column selected here.
            list.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * ブックマークを追加
     */
    public static long insertBookmark(Context context, BoxItem param) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // byteData stays null if writeObject throws (for example, the item cannot be serialized),
        // and then nothing is inserted.
        byte[] byteData = null;
        ObjectOutputStream objectOutput = null;
        ByteArrayOutputStream byteOutput = null;
        try {
            byteOutput = new ByteArrayOutputStream();
            objectOutput = new ObjectOutputStream(byteOutput);

            // オブジェクトをシリアライズ
            objectOutput.writeObject(param);
            byteData = byteOutput.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                if (objectOutput != null) {
                    objectOutput.close();
                }
            } catch (Exception e) {}
            try {
                if (byteOutput != null) {
                    byteOutput.close();
                }
            } catch (Exception e) {}
        }

        // -1 means nothing was stored, either because serialization failed or because db.insert
        // reported an error, such as an id that already exists as the primary key.
        long ret = -1;
        if (byteData != null) {
            ContentValues cv = new ContentValues();
            // The item's own id becomes the row's INTEGER PRIMARY KEY, so bookmark ids must be
            // unique.
            cv.put("id", param.id);
            cv.put("data", byteData);
            ret = db.insert("bookmark", null, cv);
        }

        db.close();
        return ret;
    }

    /**
     * ブックマークを削除
     */
    public static int deleteBookmark(Context context, Integer param) {
        // The single-id form wraps the id in a one-element list and reuses the list form.
        List<Integer> delIdList = new ArrayList<Integer>(1);
        delIdList.add(param);
        return deleteBookmark(context, delIdList);
    }

    /**
     * ブックマークを削除
     */
    public static int deleteBookmark(Context context, List<Integer> paramList) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // 削除文字列
        StringBuilder delBuilder = new StringBuilder();

        // One bound argument per id, so the ids are passed as parameters and never spliced into
        // the SQL text.
        String delIds[] = new String[paramList.size()];
        for (int i = 0, len = paramList.size(); i < len; i++) {
            if (delBuilder.length() > 0) {
                delBuilder.append(",");
            }
            delBuilder.append("?");
            // For example, ids [3, 7, 9] build "?,?,?" with args {"3","7","9"}, giving the clause
            // "id IN (?,?,?)".
            delIds[i] = paramList.get(i).toString();
        }

        // Returns the number of rows actually deleted; ids that are not present add nothing.
        int ret = db.delete("bookmark",
                            "id IN (" + delBuilder.toString() + ")",
                            delIds);

        db.close();
        return ret;
    }

    //-----------------------------------------------------------------------
    // kokocamera
    //-----------------------------------------------------------------------
    /**
     * ここカメ一覧を取得（読み込みに失敗した場合はnull）
     */
    public static List<KokocameraItem> selectKokocamera(Context context) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = "SELECT id,data FROM kokocamera;";
        Cursor cursor = db.rawQuery(sql, null);
        // Same read and null-on-failure rules as the bookmark reader, applied to the kokocamera
        // table and KokocameraItem.
        cursor.moveToFirst();
        boolean succeeded = false;
        ByteArrayInputStream byteInput = null;
        ObjectInputStream objectInput = null;
        List<KokocameraItem> list = new ArrayList<KokocameraItem>();
        try {
            for (int i = 0, cursor_cnt = cursor.getCount(); i < cursor_cnt; i++) {
                byte[] bytes = cursor.getBlob(1);
                byteInput = new ByteArrayInputStream(bytes);
                objectInput = new ObjectInputStream(byteInput);
                list.add((KokocameraItem)objectInput.readObject());
                objectInput.close();
                byteInput.close();
                cursor.moveToNext();
            }
            succeeded = true;
        } catch (Exception e) {
        } finally {
            try {
                if (objectInput != null) {
                    objectInput.close();
                }
            } catch (Exception e) {}
            try {
                if (byteInput != null) {
                    byteInput.close();
                }
            } catch (Exception e) {}
        }

        cursor.close();
        db.close();
        return succeeded ? list : null;
    }

    /**
     * ここカメID一覧を取得
     */
    public static List<Integer> selectKokocameraId(Context context) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        String sql = "SELECT id FROM kokocamera;";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0, cursor_cnt = cursor.getCount(); i < cursor_cnt; i++) {
            list.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return list;
    }

    /**
     * ここカメを追加（既に存在する場合は更新）
     */
    public static long updateKokocamera(Context context, KokocameraItem param) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Serialized the same way as a bookmark; byteData stays null if writeObject throws.
        byte[] byteData = null;
        ObjectOutputStream objectOutput = null;
        ByteArrayOutputStream byteOutput = null;
        try {
            byteOutput = new ByteArrayOutputStream();
            objectOutput = new ObjectOutputStream(byteOutput);

            // オブジェクトをシリアライズ
            objectOutput.writeObject(param);
            byteData = byteOutput.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                if (objectOutput != null) {
                    objectOutput.close();
                }
            } catch (Exception e) {}
            try {
                if (byteOutput != null) {
                    byteOutput.close();
                }
            } catch (Exception e) {}
        }

        // id is the primary key, so this count is 0 or 1 and decides between an update and an
        // insert.
        String sql = "SELECT count(id) FROM kokocamera WHERE id=?;";
        // The same argument array serves both this query and the update's WHERE clause.
        String dup_id[] = { String.valueOf(param.id) };
        Cursor cursor = db.rawQuery(sql, dup_id);
        cursor.moveToFirst();
        int dup_cnt = cursor.getInt(0);
        cursor.close();

        long ret = -1;
        if (byteData != null) {
            ContentValues cv = new ContentValues();
            cv.put("id", param.id);
            cv.put("data", byteData);
            // On update, ret is the number of rows changed (1), not a row id; on insert it is the
            // new row id or -1 on error.
            if (dup_cnt == 1) {
                ret = db.update("kokocamera", cv, "id=?", dup_id);
            } else {
                ret = db.insert("kokocamera", null, cv);
            }
        }

        db.close();
        return ret;
    }

    /**
     * ここカメを削除
     */
    public static int deleteKokocamera(Context context, Integer param) {
        SQLiteOpenHelper helper = new SQLiteOpenHelperEx(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes at most one row, because id is the primary key; returns 0 when the id is absent.
        int ret = db.delete("kokocamera", "id=?", new String[] { param.toString() });
        db.close();
        return ret;
    }
}
