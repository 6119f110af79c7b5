/*
 * Binds each message row: it sets the title, applies the base adapter's read-state style and shows
 * the sent time as a date. newView inflates the row layout and binds it at once.
 */
package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseListAdapter;

/**
 * List adapter for default list.
 */
public class PopinfoListAdapter extends PopinfoBaseListAdapter {

    // cursor column name
    private static final String TITLE = "title";
    private static final String SHOP = "shop";
    private static final String ICON = "icon";
    private static final String URL = "url";
    private static final String CONTENT = "content";
    private static final String CONTENT_TYPE = "content_type";
    private static final String SENT_TIME = "sent";
    private static final String READ = "read";

    private LayoutInflater mInflater;

    public PopinfoListAdapter(Context context, Cursor c) {
        super(context, c);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    	// The read flag is fetched first so the title styling can depend on it.
    	Long readFlag = cursor.getLong(cursor.getColumnIndex(READ));
    	
        TextView tvTitle = (TextView) view.findViewById(R.id.popinfo_list_title);
        // When a row layout lacks the title or time view, that field is skipped and no error is
        // raised.
        if (tvTitle != null) {
            String title = cursor.getString(cursor.getColumnIndex(TITLE));
            tvTitle.setText(title);
            
            super.setPopinfoListStyle(context, view, tvTitle, readFlag);
        }

        TextView tvTime = (TextView) view.findViewById(R.id.popinfo_list_time);
        if (tvTime != null) {
            // The sent column holds epoch milliseconds and is formatted as yyyy/MM/dd in the
            // default time zone, so 86400000 shows as 1970/01/02 under UTC.
            long sendTime = cursor.getLong(cursor.getColumnIndex(SENT_TIME));
            Date date = new Date(sendTime);
            SimpleDateFormat convertDate = new SimpleDateFormat("yyyy/MM/dd");
            String strDate = convertDate.format(date);
            tvTime.setText(strDate);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layout = R.layout.popinfo_list_row;
        View v = mInflater.inflate(layout, parent, false);
        // Binding here as well means a freshly inflated row already shows its data.
        bindView(v, context, cursor);
        return v;
    }
}
