/*
 * Lets the user tick bookmarked spots and delete them together. onCreate loads the bookmarks from
 * SQLiteDatabaseManager and sets each item's distance. When the launching intent carries extras,
 * the distance is measured from the latitude and longitude extras; otherwise it is -1. The list
 * then goes to a BoxItemAdapter in delete mode. Row taps flip each item's isDelete flag, and the
 * delete button collects the flagged ids, deletes them in one call and returns RESULT_OK. The
 * items field is shared by onCreate and the listeners it registers.
 */
package jp.co.valralor.RocketBox;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarkDeleteActivity extends FragmentActivity {

	private BoxItemAdapter listAdapter;
	private List<BoxItem> items;
	private Button btnDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before Honeycomb there is no action bar, so a custom title is requested; the request
		// must come before setContentView, and the title layout is applied after it.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		} else {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.bookmark);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		}

		final TextView textView = (TextView) findViewById(R.id.subTitleText);
		textView.setText(R.string.bookmark);

		// The third argument turns on delete mode, so every row shows the check box and rows with
		// a known distance use the bookmark row layout.
		listAdapter = new BoxItemAdapter(getApplicationContext(), R.layout.box_item_row, true);
		ListView listView = (ListView) findViewById(R.id.listView);

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				BoxItem item = listAdapter.getItem(position);

				// The flag is kept on the BoxItem itself, so getView can restore the check state
				// when a recycled row is rebound; the visible row's check box is updated directly
				// here.
				item.isDelete = !item.isDelete;

				CheckBox mark = (CheckBox) view.findViewById(R.id.deleteMark);
				mark.setChecked(item.isDelete);

				int count = countDeleteItem();
				// Ticking and then unticking the same row brings the count back to 0, which
				// disables the button again.
				btnDelete.setEnabled(count != 0);
			}
		});

		findViewById(R.id.actionArea).setVisibility(View.VISIBLE);

		btnDelete = (Button) findViewById(R.id.btnDelete);
		// Starts disabled because no item is flagged when the screen opens.
		btnDelete.setEnabled(false);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				List<Integer> id = new ArrayList<Integer>();

				// Ids are gathered in list order and deleted with a single deleteBookmark call;
				// RESULT_OK lets the caller tell this apart from cancel, which finishes without
				// setting a result.
				for (BoxItem item : items) {
					if (item.isDelete) {
						id.add(item.id);
						TrackerManager.trackingPageBookmarkDelete(item.id);
					}
				}

				SQLiteDatabaseManager.deleteBookmark(getApplicationContext(), id);

				setResult(RESULT_OK);
				finish();
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A null result is treated as a load failure: an error toast is shown and the list stays
		// empty.
		items = SQLiteDatabaseManager.selectBookmark(getApplicationContext());

		if (items != null) {
			Bundle bundle = getIntent().getExtras();

			// 現在地情報が取得できているかチェック
			if (bundle != null) {

				for (BoxItem item : items) {

					// results[0] receives the distance in metres, and the int cast truncates it,
					// so 1234.9 m is stored as 1234; the other slots receive bearings that are not
					// used.
					float results[] = { 0, 0, 0 };

					Location.distanceBetween(bundle.getDouble("latitude"), bundle.getDouble("longitude"),
							item.latitude, item.longitude, results);

					// 現在地からの距離
					item.distance = (int) results[0];
				}

				// 近い順にソート
				Collections.sort(items);
			}
			else {
				for (BoxItem item : items) {
					// -1 marks an unknown distance; the adapter shows the no-location layout and
					// text for any negative value, and in this branch the list keeps its database
					// order.
					item.distance = -1;
				}
			}

			// Rows whose id is in this list get the bookmark icon.
			listAdapter.setBookmarkId(SQLiteDatabaseManager.selectBookmarkId(getApplicationContext()));

			for (BoxItem item : items) {
				listAdapter.add(item);
			}
		}
		else {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sends the page tracking event on every resume, not only the first.
		TrackerManager.trackingPageBookmarkEdit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Up navigation closes the screen like cancel, without setting a result; true is returned
		// for every item, so all are treated as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

	/**
	 * Rescans the whole list on each tap rather than keeping a running total.
	 */
	private int countDeleteItem() {
		
		int count = 0;

		for (BoxItem item : items) {
			if (item.isDelete) {
				count++;
			}
		}

		return count;
	}
}
