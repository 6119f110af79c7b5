/*
 * Binds BoxItem entries to list rows showing a title, a distance string, a link marker, a bookmark
 * icon, an optional delete check box and a thumbnail loaded by ImageDownloadTask. Rows with a
 * negative distance use their own layout, and reporting two view types keeps the ListView from
 * recycling a row of one layout for the other. The delete-mode flag, fixed at construction, and
 * the bookmark id list, set later through setBookmarkId, change how each row is built and bound.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BoxItemAdapter extends ArrayAdapter<BoxItem> {

	/**
	 * Caches a row's child views so findViewById runs only when the row is first inflated; it is
	 * stored as the row's tag.
	 */
	private static class ViewHolder {

		private TextView titleView;
		private TextView distanceView;
		private LinearLayout couponView;
		private ImageView thumbnailView;
		private ImageView bookmarkView;
		private CheckBox deleteMark;
	}

	private LayoutInflater inflater;
	/**
	 * Reassigned on every getView call, so it only refers to the row currently being bound.
	 */
	private ViewHolder holder;
	private boolean deleteMode;
	private List<Integer> bookmarkId;
	private String noLocation;

	/**
	 * Placeholder decoded once per adapter and shown until a thumbnail download replaces it.
	 */
	private Bitmap thumbnailBack;

	/**
	 * Delete mode is off with this constructor.
	 */
	public BoxItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		inflater = LayoutInflater.from(context);
		deleteMode = false;
		bookmarkId = null;

		noLocation = context.getString(R.string.no_location);
		thumbnailBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_back);
	}

	public BoxItemAdapter(Context context, int textViewResourceId, boolean isDelete) {
		super(context, textViewResourceId);

		inflater = LayoutInflater.from(context);
		this.deleteMode = isDelete;
		bookmarkId = null;

		noLocation = context.getString(R.string.no_location);
		thumbnailBack = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumbnail_back);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 for rows without a distance and type 0 otherwise, matching the layout choice in
		// getView; getViewTypeCount must stay 2 to cover both.
		return getItem(position).distance < 0 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		final BoxItem item = getItem(position);

		if (view == null) {
			if (item.distance < 0) {
				view = inflater.inflate(R.layout.box_item_row_noloc, null);
			}
			else {
				// The bookmark layout is used only for rows that have a distance; rows without one
				// get the no-location layout in either mode.
				if (deleteMode) {
					view = inflater.inflate(R.layout.box_item_row_bookmark, null);
				}
				else {
					view = inflater.inflate(R.layout.box_item_row, null);
				}
			}

			holder = new ViewHolder();
			holder.titleView = (TextView) view.findViewById(R.id.listItemTitle);
			holder.distanceView = (TextView) view.findViewById(R.id.listItemDistance);
			holder.couponView = (LinearLayout) view.findViewById(R.id.listItemCoupon);
			holder.thumbnailView = (ImageView) view.findViewById(R.id.listItemThumbnail);
			holder.bookmarkView = (ImageView) view.findViewById(R.id.listItemBookmark);
			holder.deleteMark = (CheckBox) view.findViewById(R.id.deleteMark);

			// Visibility is set only at inflation, which is enough because deleteMode never
			// changes for an adapter.
			if(deleteMode) {
				holder.deleteMark.setVisibility(View.VISIBLE);
			}
			else {
				holder.deleteMark.setVisibility(View.GONE);
			}

			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		holder.titleView.setText(item.title);

		holder.couponView.setVisibility(View.GONE);

		if ((item.extraUrl.length() > 0) && (item.extraUrl.startsWith("http://") == true || item.extraUrl.startsWith("https://") == true)) {
			holder.couponView.setVisibility(View.VISIBLE);
		}

		String distanceString = "";
		int distance = item.distance;

		// 距離取得できているかチェック
		if (distance >= 0) {

			if (distance >= 1000) {
				// Integer division drops the metres below 100 before the divide by 10, so 1234
				// becomes 12 and then 1.2 km, and 1999 shows 1.9 km, not 2.0.
				distanceString = String.valueOf((float) (distance / 100) / 10F) + "km";
			}
			else {
				// Below 1000 the whole metre count is shown, e.g. 850 becomes "850m".
				distanceString = String.valueOf(distance) + "m";
			}

			holder.distanceView.setText(String.format(getContext().getString(R.string.from_location_format), distanceString));
		}
		else {
			holder.distanceView.setText(noLocation);
		}

		// 削除モード
		if (deleteMode) {
			if (item.isDelete) {
				holder.deleteMark.setChecked(true);
			}
			// 選択対象外
			else {
				holder.deleteMark.setChecked(false);
			}
		}

		// With no list set, the icon keeps whatever visibility the inflated or recycled row
		// already had.
		if (bookmarkId != null) {
			if (bookmarkId.indexOf(item.id) != -1) {
				holder.bookmarkView.setVisibility(View.VISIBLE);
			}
			else {
				holder.bookmarkView.setVisibility(View.GONE);
			}
		}

		// The placeholder goes in first so a recycled row does not keep showing the previous
		// item's image; a new download starts on every bind, including rebinds of the same item.
		holder.thumbnailView.setImageBitmap(thumbnailBack);
		holder.thumbnailView.setTag(item.thumbnailSmall);

		new ImageDownloadTask(holder.thumbnailView).execute(item.thumbnailSmall);

		return view;
	}

	/**
	 * Only the reference is stored; rows bound after this call use the new list.
	 */
	public void setBookmarkId(List<Integer> list) {
		bookmarkId = list;
	}
}
