package jp.co.valralor.RocketBox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageDownloadTaskCover extends ImageDownloadTask {
	private static final String CACHE_NAME_PREFIX = "cover";

	private static final float LEFT = 95.0f;

	private static final float TOP = 120.0f;

	private static final float WIDTH = 211.3f;

	private static final float HEIGHT = 211.3f;

	private Context context;

	private float mScaledDensity;

	public ImageDownloadTaskCover(ImageView imageView, Context context) {
		super(imageView);
		this.context = context;
		try {
			mScaledDensity = this.context.getResources()
			        .getDisplayMetrics().scaledDensity;
		} catch (Exception e) {
			e.printStackTrace();
			// With zero density the picture below is scaled to nothing, so covers still render
			// with only the background and the backdrop.
			mScaledDensity = 0.0f;
		}
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Exactly two arguments are required, the backdrop URL and the picture URL; either may be
		// null.
		if (urls.length != 2) {
			return null;
		}

		// The prefix keeps these keys apart from plain URL keys in the shared cache, e.g. "a","b"
		// gives "covera|b".
		String cacheImageName = CACHE_NAME_PREFIX;
		if (urls[0] != null) {
			cacheImageName += urls[0];
		}
		cacheImageName += "|";

		if (urls[1] != null) {
			cacheImageName += urls[1];
		}

		Bitmap bitmap = getCache(cacheImageName);
		if (bitmap != null) {
			return bitmap;
		}

		HttpClient client = new DefaultHttpClient();
		HttpGet getRequest = null;
		HttpResponse responseGet = null;
		HttpEntity resEntityGet = null;
		StatusLine status = null;
		int statusCode = 0;

		Bitmap image = null;
		// Set only when a request throws. A non-200 response does not set it, so that composite is
		// still cached.
		boolean failed = false;

		if (urls[0] != null) {
			if (urls[0].startsWith("http://")
			        || urls[0].startsWith("https://")) {
				getRequest = new HttpGet(urls[0]);
				try {
					responseGet = client.execute(getRequest);
					resEntityGet = responseGet.getEntity();
					status = responseGet.getStatusLine();
					statusCode = status.getStatusCode();

					if (statusCode == HttpStatus.SC_OK) {
						byte[] readBytes = EntityUtils.toByteArray(resEntityGet);
						image = BitmapFactory.decodeByteArray(readBytes, 0, readBytes.length);
					}
				} catch (Exception e) {
					failed = true;
				}
			}
		}

		Bitmap picture = null;
		if (urls[1] != null) {
			if (urls[1].startsWith("http://")
			        || urls[1].startsWith("https://")) {
				getRequest = new HttpGet(urls[1]);
				try {
					responseGet = client.execute(getRequest);
					resEntityGet = responseGet.getEntity();
					status = responseGet.getStatusLine();
					statusCode = status.getStatusCode();
	
					if (statusCode == HttpStatus.SC_OK) {
						byte[] readBytes = EntityUtils.toByteArray(resEntityGet);
						picture = BitmapFactory.decodeByteArray(readBytes,
						        0, readBytes.length);
					}
				} catch (Exception e) {
					failed = true;
				}
			}
		}

		client.getConnectionManager().shutdown();

		// bg1 frames a loaded picture and bg2 is used when there is none. The chosen resource's
		// size fixes the output size.
		int resId = R.drawable.coverflow_bg2;
		if (picture != null) {
			resId = R.drawable.coverflow_bg1;
		}

		Bitmap bg = BitmapFactory.decodeResource(
		        context.getResources(), resId);

		// RGB_565 has no alpha channel, so transparent parts of the sources show the background
		// drawn first.
		bitmap = Bitmap.createBitmap(bg.getWidth(),
		        bg.getHeight(), Bitmap.Config.RGB_565);

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bg, 0, 0, mPaint);

		if (image != null) {
			Rect rectSrc = new Rect(0, 0, image.getWidth(),
			        image.getHeight());
			// The backdrop is stretched over the whole canvas, ignoring its aspect ratio.
			Rect rectDst = new Rect(0, 0, bitmap.getWidth(),
			        bitmap.getHeight());
			canvas.drawBitmap(image, rectSrc, rectDst, mPaint);
		}

		if (picture != null) {
			float width = WIDTH * mScaledDensity;
			float height = HEIGHT * mScaledDensity;

			Matrix mMatrix = new Matrix();

			// The picture scale is 0.266 times the density, and the translation centres the
			// picture on a WIDTH by HEIGHT box at LEFT, TOP. With density 1 and a picture 600 px
			// wide, x = 95 - (600 - 211.3) / 2 * 0.266 = 43.3.
			float scale = 0.266f * mScaledDensity;
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate(LEFT - ((picture.getWidth() - width)
			        / 2 * scale), TOP - ((picture.getHeight() - height)
			        / 2 * scale));
			canvas.drawBitmap(picture, mMatrix, mPaint);
		}

		bitmap = CoverFlow.createCoverImage(bitmap);
		// Only a composite built without exceptions is cached, so a download that threw is tried
		// again next time.
		if (!failed) {
			ImageDownloadTask.setCache(cacheImageName, bitmap);
		}

		return bitmap;
	}

	protected void onPostExecute(Bitmap result) {
		// The view is hidden while its bitmap changes and is shown again afterwards.
		imageView.setVisibility(View.GONE);
		if (result != null) {
			imageView.setImageBitmap(result);
			// setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast holds and
			// antialiasing can be turned on.
			BitmapDrawable drawable = (BitmapDrawable) imageView
			        .getDrawable();
			drawable.setAntiAlias(true);
		} else {
			imageView.setImageBitmap(null);
		}

		imageView.setVisibility(View.VISIBLE);
	}
}
