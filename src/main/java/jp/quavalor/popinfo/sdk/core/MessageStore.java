/*
 * Pulls new messages from the server and stores them in PopinfoMessageProvider, and reads them
 * back as PopinfoMessage objects, cursors or an unread count. fetchMessages relies on the sent
 * table in PopinfoDatabase to skip messages already delivered, and it moves the stored sync time
 * forward only after every message is handled. The read methods all query the provider's messages
 * URI and close their cursors before returning.
 */
package jp.quavalor.popinfo.sdk.core;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.common.MessageUris;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages: fetched from the popinfo server into PopinfoMessageProvider, and read from it.
 */
public class MessageStore {

    /**
     * IS NOT also keeps rows whose test column is NULL, which a plain != 1 would drop.
     */
    private static final String NO_TEST_MESSAGES = "test IS NOT 1";

    protected MessageStore() {
    }

    /**
     * Fetches the messages sent since the last fetch and stores those not delivered before (table
     * sent). Returns them ({type, time, id, icon, message, ...}), or null when the fetch failed.
     */
    public static JSONArray fetchMessages(Context context) {
        try {
            JSONArray messages = PopinfoServer.post(context, "messages",
                    new JSONObject().put("since", PrefsStore.getLong(context, "popinfo_last_sync_time"))).getJSONArray("messages");
            JSONArray fresh = new JSONArray();
            SQLiteDatabase db = PopinfoDatabase.getDatabase(context);
            // Starts from the stored sync time and rises to the newest sent time among all
            // returned messages, skipped duplicates included, so the next fetch asks only for
            // later ones.
            long last = PrefsStore.getLong(context, "popinfo_last_sync_time");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                ContentValues sent = new ContentValues();
                sent.put("info_id", message.getLong("id"));
                last = Math.max(last, message.getLong("sent"));
                // info_id is the primary key, so a repeat id makes the insert return -1. The sent
                // table, not the provider, decides whether a message is new.
                if (db.insertWithOnConflict("sent", null, sent, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("_id", message.getLong("id"));
                for (String key : new String[] {"type", "shop", "icon", "title", "content_type", "content", "url", "category"}) {
                    // Missing text fields are stored as empty strings; test defaults to 0, so such
                    // messages count as real ones.
                    values.put(key, message.optString(key, ""));
                }
                values.put("test", message.optInt("test"));
                values.put("sent", message.getLong("sent"));
                values.put("read", 0);
                context.getContentResolver().insert(MessageUris.getMessagesUri(context), values);
                fresh.put(message);
            }
            // Pruning runs once after all inserts, not per message.
            PopinfoMessageProvider.limitMessages(context);
            // Reached only when every message was handled. After a failure midway the old sync
            // time stays and the next fetch asks again, while the sent table skips those already
            // stored.
            PrefsStore.setLastSyncTime(context, last);
            PrefsStore.putBoolean(context, "popinfo_messages_received", true);
            // An empty array means the fetch worked but nothing was new, unlike null for a failed
            // fetch.
            return fresh;
        } catch (IOException | JSONException e) {
            PLog.e(e);
            return null;
        }
    }

    /**
     * The messages, newest first; withoutTest leaves out the server's test messages.
     */
    public static List<PopinfoMessage> getMessages(Context context, boolean withoutTest) {
        List<PopinfoMessage> messages = new ArrayList<PopinfoMessage>();
        Cursor cursor = getMessageCursor(context, withoutTest);
        while (cursor.moveToNext()) {
            messages.add(toMessage(cursor));
        }
        cursor.close();
        return messages;
    }

    public static PopinfoMessage getMessage(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(MessageUris.getMessagesUri(context), id), null, null, null, null);
        // Null when no row has this id.
        PopinfoMessage message = cursor.moveToFirst() ? toMessage(cursor) : null;
        cursor.close();
        return message;
    }

    public static Cursor getMessageCursor(Context context, boolean withoutTest) {
        return context.getContentResolver().query(MessageUris.getMessagesUri(context), null, withoutTest ? NO_TEST_MESSAGES : null, null, null);
    }

    public static int getUnreadCount(Context context) {
        // Test messages are always left out of the unread count, whatever the caller wants for
        // lists.
        Cursor cursor = context.getContentResolver().query(MessageUris.getMessagesUri(context), null, "read = 0 AND " + NO_TEST_MESSAGES, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static PopinfoMessage toMessage(Cursor cursor) {
        PopinfoMessage message = new PopinfoMessage();
        // Only id, title, content, content type and URL are filled. A missing column throws rather
        // than leaving a field empty.
        message.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        message.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        message.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        message.contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
        message.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        return message;
    }
}
