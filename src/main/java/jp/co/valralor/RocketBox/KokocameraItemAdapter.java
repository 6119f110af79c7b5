/*
 * Abstract list adapter over the caller's list of KokocameraItem. It holds what rows need: the
 * application context, the display metrics and a back cover bitmap. The constructor reads the
 * metrics and builds the bitmap once, so the activity must be alive when the adapter is created.
 * The list is kept by reference, so changes the caller makes show up in getCount and getItem.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class KokocameraItemAdapter extends BaseAdapter {
	protected WeakReference<Activity> activity;
	protected List<KokocameraItem> items;
	protected Context context;
	protected DisplayMetrics metrics;
	protected Bitmap back;

	public KokocameraItemAdapter(Activity activity, List<KokocameraItem> displayItems) {
		this.activity = new WeakReference<Activity>(activity);
		this.context = this.activity.get().getApplicationContext();
		this.items = displayItems;
		this.metrics = new DisplayMetrics();

		this.activity.get().getWindowManager().getDefaultDisplay().getMetrics(this.metrics);

		Bitmap image = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.coverflow_bg0);

		back = CoverFlow.createCoverImage(image);
	}

	public int getCount() {
		return this.items.size();
	}

	public KokocameraItem getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not the items' own id, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns no view here; subclasses can override this to build rows from items, metrics and
		// back.
		return null;
	}

}
