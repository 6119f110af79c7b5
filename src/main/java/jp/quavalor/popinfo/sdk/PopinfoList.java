/*
 * Shows stored messages in a list screen built on PopinfoBaseList. Setup happens in onInitialized,
 * which inflates the layout, wires the back, settings and row-click handlers, attaches a
 * PopinfoListAdapter over a message cursor and clears the notification. After that, onResume and
 * onMessageUpdated swap in a fresh cursor through refreshList, and onDestroy closes the last
 * cursor.
 */
package jp.quavalor.popinfo.sdk;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseList;

/**
 * Placeholder for default list.
 */
public class PopinfoList extends PopinfoBaseList {

    /**
     * Cached list view; it stays null until initialization, and onResume uses that to skip
     * refreshing before setup.
     */
    private ListView mListView;
    /**
     * Cursor currently shown by the adapter; onDestroy closes it.
     */
    private Cursor mCursor;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInitialized(boolean success) {
        setContentView(R.layout.popinfo_list);
        // setupDefaultWidgets must run first because it assigns mListView, which
        // setupDefaultListAdapter then uses.
        setupDefaultWidgets();
        setupDefaultListAdapter();
        PopinfoUiUtils.clearNotification(PopinfoList.this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMessageUpdated() {
        refreshList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Skips refreshing while onInitialized has not yet built the list.
        if (mListView != null) {
            refreshList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Refreshes the list with a new cursor.
     */
    private void refreshList() {
        mListView = getPopinfoListView();
        mCursor = PopinfoUtils.getPopinfoMessageCursor(this);
        // The cast requires the attached adapter to be a CursorAdapter. changeCursor closes the
        // previous cursor, so only the newest one is left for onDestroy to close.
        CursorAdapter adapter = (CursorAdapter) mListView.getAdapter();
        adapter.changeCursor(mCursor);
    }

    /**
     * Setup all default widgets.
     */
    private void setupDefaultWidgets() {
        Button imgBtnBack = (Button) findViewById(R.id.popinfo_imgbtn_back);
        imgBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopinfoUiUtils.goToMainActivity(PopinfoList.this);
            }
        });

        ImageButton imgBtnSettings = (ImageButton) findViewById(R.id.popinfo_imgbtn_settings);
        imgBtnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopinfoUiUtils.showPopinfoSettings(PopinfoList.this);
            }
        });

        mListView = getPopinfoListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The id is the row id supplied by the cursor adapter; it selects which message to
                // open.
                PopinfoUiUtils.showMessageView(PopinfoList.this, id);
            }
        });
    }

    /**
     * Setup default list adapters.
     */
    private void setupDefaultListAdapter() {
        mCursor = PopinfoUtils.getPopinfoMessageCursor(PopinfoList.this);

        ListAdapter adapter = new PopinfoListAdapter(this, mCursor);
        mListView.setAdapter(adapter);
    }

    /**
     * Get a list view.
     *
     * @return {@link android.widget.ListView}
     */
    private ListView getPopinfoListView() {
        ListView list;

        if (mListView != null) {
            list = mListView;
        } else {
            // Looks up the platform's built-in list and empty ids by name, so the layout must use
            // those ids. The empty view appears when the cursor has no rows.
            list = (ListView) findViewById(getResources().getIdentifier("list", "id", "android"));
            list.setEmptyView(findViewById(getResources().getIdentifier("empty", "id", "android")));
        }

        return list;
    }
}
