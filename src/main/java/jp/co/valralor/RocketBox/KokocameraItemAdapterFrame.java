/*
 * Builds each gallery cell for a frame item: a new ImageView showing the inherited back bitmap,
 * passed with the item's frame and overlay URLs to an ImageDownloadTaskCover task.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class KokocameraItemAdapterFrame extends KokocameraItemAdapter {

	public KokocameraItemAdapterFrame(Activity activity, List<KokocameraItem> items) {
		super(activity, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView i = new ImageView(context);
		i.setImageBitmap(back);
		
		// The cell is half the screen wide and 0.3 × screen height × height/width tall, so a
		// 480x800 screen gives 240 by 400.
		i.setLayoutParams(new Gallery.LayoutParams((int)(metrics.widthPixels * 0.5), (int)(metrics.heightPixels * 0.3 * (metrics.heightPixels / (double)metrics.widthPixels))));
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		KokocameraItem item = items.get(position);
		
		new ImageDownloadTaskCover(i, context).execute(item.frameUrl, item.overlayUrl);
		return i;
	}

}
