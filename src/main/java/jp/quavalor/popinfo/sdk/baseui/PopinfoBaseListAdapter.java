package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * Base of the message list's adapter: unread messages in bold, read ones plain.
 */
public abstract class PopinfoBaseListAdapter extends CursorAdapter {

    public PopinfoBaseListAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    protected void setPopinfoListStyle(Context context, View view, TextView title, Long readFlag) {
        title.setTypeface(null, readFlag != null && readFlag == 0 ? Typeface.BOLD : Typeface.NORMAL);
    }
}
