/*
 * Builds gallery cells for items whose photo is stored in app-private files as "<id>.jpg". Each
 * cell starts with the inherited back bitmap, and getView replaces it with the stored photo after
 * CoverFlow.createCoverImage has processed it. Processed bitmaps go into a static map of soft
 * references shared by every instance, so the garbage collector may drop them under memory
 * pressure and the next getView then reloads from disk. clearCache empties that map.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class KokocameraItemAdapterTaked extends KokocameraItemAdapter {
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public KokocameraItemAdapterTaked(Activity activity, List<KokocameraItem> items) {
		super(activity, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageView i = new ImageView(context);
		i.setImageBitmap(back);
		
		i.setLayoutParams(new Gallery.LayoutParams((int)(metrics.widthPixels * 0.5), (int)(metrics.heightPixels * 0.3 * (metrics.heightPixels / (double)metrics.widthPixels))));
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		KokocameraItem item = items.get(position);
		String fileName = item.id + ".jpg";
		
		Bitmap bitmap = null;
		// A key can still be present after its bitmap was collected; get then returns null and the
		// file is read again.
		if(cache.containsKey(fileName)){
			bitmap = cache.get(fileName).get();
		}
		
		if (bitmap == null) {
			FileInputStream fis = null;
			try {
				fis = context.openFileInput(fileName);
				byte[] bytes = new byte[fis.available()];
				fis.read(bytes);
				
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				bitmap = CoverFlow.createCoverImage(bitmap);
				cache.put(fileName, new SoftReference<Bitmap>(bitmap));
			} catch(Exception e) {
				// On any read or decode failure the cell keeps the back bitmap.
				Log.w("KokocameraItemAdapterTaked", "Could not load image " + fileName, e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception e) {}
			}
		}
		if (bitmap != null) {
			i.setImageBitmap(bitmap);
		}
		
		return i;
	}
	
	public static void clearCache() {
		cache.clear();
		cache = null;
		cache = new HashMap<String, SoftReference<Bitmap>>();
	}
}
