/*
 * Downloads an image over HTTP on a background thread and shows it in an ImageView, keeping
 * decoded bitmaps in a process-wide cache keyed by URL. doInBackground checks the cache first and
 * stores each download. onPostExecute applies the bitmap only if the view's tag still equals the
 * tag captured at construction, so a view reused for another item is not overwritten. The static
 * helpers read, add to or empty the same cache.
 */
package jp.co.valralor.RocketBox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Soft references let the runtime reclaim bitmaps under memory pressure. A cleared entry stays
	 * in the map and reads back as null, which counts as a miss.
	 */
	protected static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	protected ImageView imageView;
	protected String tag;

	public ImageDownloadTask(ImageView imageView) {
		this.imageView = imageView;
		// Taken now so onPostExecute can tell whether the view was retagged while the download
		// ran. A tag that is not a String throws ClassCastException here.
		this.tag = (String)imageView.getTag();
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Bitmap doInBackground(String... urls) {		
		Bitmap bitmap = getCache(urls[0]);
		if (bitmap != null) {
			return bitmap;
		}

		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(urls[0]);
		
		try {
			HttpResponse responseGet = client.execute(getRequest);
			HttpEntity resEntityGet = responseGet.getEntity();
			StatusLine status = responseGet.getStatusLine();
			int statusCode = status.getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				byte[] readBytes = EntityUtils.toByteArray(resEntityGet);
				// decodeByteArray returns null for undecodable data. That null is still cached,
				// and getCache then reports a miss.
				bitmap = BitmapFactory.decodeByteArray(readBytes, 0, readBytes.length);

				cache.put(urls[0], new SoftReference<Bitmap>(bitmap));
			}
		} catch (Exception e) {
		} finally {
			client.getConnectionManager().shutdown();
		}

		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			if (tag != null) {
				if (tag.equals(imageView.getTag())) {
					imageView.setImageBitmap(result);
				}
			} else {
				imageView.setImageBitmap(result);
			}
		}
	}
	
	public static void setCache(String key, Bitmap bitmap) {
		cache.put(key, new SoftReference<Bitmap>(bitmap));		
	}

	public static Bitmap getCache(String key) {
		if (cache.containsKey(key)) {
			return cache.get(key).get();			
		}

		return null;
	}

	public static void clearCache() {
		cache.clear();
		cache = null;
		cache = new HashMap<String, SoftReference<Bitmap>>();		
	}

}
