/*
 * Checks PopinfoMessageProvider through the content resolver. It inserts 52 event messages and one
 * coupon, trims them with limitMessages, then checks the read flag, the unread count and a delete
 * on what remains.
 */
package jp.quavalor.popinfo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.quavalor.popinfo.sdk.common.MessageUris;

import org.junit.Test;

public class PopinfoMessageProviderTest extends PopinfoTest {
    /**
     * Each row is unread, and its title is the category followed by its sent value.
     */
    private Uri insert(ContentResolver resolver, String category, long sent) {
        ContentValues values = new ContentValues();
        values.put("title", category + sent);
        values.put("category", category);
        values.put("sent", sent);
        values.put("read", 0);
        return resolver.insert(MessageUris.getMessagesUri(app), values);
    }

    @Test
    public void keepsNewestMessagesPerCategory() {
        ContentResolver resolver = app.getContentResolver();
        for (int i = 1; i <= 52; i++) {
            insert(resolver, "event", i);
        }
        Uri coupon = insert(resolver, "coupon", 100);
        // Trims each category to 50: events 1 and 2, the oldest by sent, are dropped, and the lone
        // coupon stays.
        PopinfoMessageProvider.limitMessages(app);

        Cursor cursor = resolver.query(MessageUris.getMessagesUri(app), null, "category = ?", new String[] {"event"}, null);
        assertEquals(50, cursor.getCount());
        cursor.moveToFirst();
        // The first row has sent 52, so the query returns the newest first.
        assertEquals(52, cursor.getLong(cursor.getColumnIndex("sent")));
        cursor.close();
        assertTrue(PopinfoMessageProvider.updateReadFlag(app, coupon.getLastPathSegment(), 1));
        // With the coupon marked read, only the 50 events are unread.
        assertEquals(50, PopinfoUtils.getUnreadMessagesCount(app));
        assertEquals(1, resolver.delete(coupon, null, null));
        // After the coupon is deleted, 50 messages remain in all.
        assertEquals(50, PopinfoUtils.getPopinfoAllMessages(app).size());
    }
}
