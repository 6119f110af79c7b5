/*
 * Decorates the preview in the background: it copies the ImageView's bitmap onto a new ARGB_8888
 * canvas, draws the overlay once over each face that Android's FaceDetector finds, and then
 * stretches the frame over the whole picture. Each decoration image comes from ImageDownloadTask's
 * cache or, if absent and its URL is http or https, from a plain HTTP GET. A progress dialog shown
 * in onPreExecute is dismissed in onPostExecute, which puts the result back into the same
 * ImageView. The ImageView must already hold a BitmapDrawable when the task runs, as
 * CameraConfirmActivity sets one before starting it.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * プレビュー画像にオーバーレイ画像とフレーム画像を合成するタスク
 * 
 */
public class CameraConfirmTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Held weakly so the task does not keep the activity alive; here it only serves as the owner
	 * of the progress dialog.
	 */
	private WeakReference<CameraConfirmActivity>	activity;
	private Context									context;
	private ProgressDialog							progressDialog;
	private ImageView								imageView;

	public CameraConfirmTask(
			final CameraConfirmActivity activity,
			final ImageView imageView) {
		this.activity = new WeakReference<CameraConfirmActivity>(activity);
		// The application context is taken once, for the loading message string.
		this.context = this.activity.get().getApplicationContext();
		this.imageView = imageView;
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		// The null check means at most one dialog is created for each task instance.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this.activity.get());
			this.progressDialog.setMessage(this.context.getString(R.string.loading));
			// Touches outside the dialog do not close it; the back key can still cancel it, since
			// setCancelable is left at its default.
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.show();
		}
	}

	/**
	 * {@inheritDoc} url[0]にフレーム画像URL, url[1]にオーバーレイ画像URL
	 * @see android.os.AsyncTask#doInBackground(Object[])
	 */
	@Override
	protected Bitmap doInBackground(final String... url) {
		// Anti-aliasing, filtering and dithering smooth the scaled overlay and the stretched frame
		// drawn below.
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		final Bitmap bmpPreview = ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();
		// The output has the preview's size and receives every drawing step, so the preview bitmap
		// itself is left unchanged.
		final Bitmap bmpOutput = Bitmap.createBitmap(bmpPreview.getWidth(), bmpPreview.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bmpOutput);
		canvas.drawBitmap(bmpPreview, 0, 0, paint);

		Bitmap frameImage = ImageDownloadTask.getCache(url[0]);
		if (frameImage == null) {
			// Only http and https URLs are fetched; a null or other URL, a non-200 status or any
			// exception leaves frameImage null, and the frame step is skipped.
			if (url[0] != null && (url[0].startsWith("http://") || url[0].startsWith("https://"))) {
				//インターネットから拡張用画像をダウンロードする。
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				final HttpGet request = new HttpGet(url[0]);
				try {
					HttpResponse response;
					response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						final byte[] data = EntityUtils.toByteArray(response.getEntity());
						frameImage = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch (final Exception e) {
					// do nothing.
				} finally {
					// Shuts down the client's connections whether or not the request succeeded.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
		// Same cache-then-download lookup as the frame, for the overlay URL in url[1].
		Bitmap overlayImage = ImageDownloadTask.getCache(url[1]);
		if (overlayImage == null) {
			if (url[1] != null && (url[1].startsWith("http://") || url[1].startsWith("https://"))) {
				//インターネットから拡張用画像をダウンロードする。
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				final HttpGet request = new HttpGet(url[1]);
				try {
					HttpResponse response;
					response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						final byte[] data = EntityUtils.toByteArray(response.getEntity());
						overlayImage = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch (final Exception e) {
					// do nothing.
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

		//顔検出
		Bitmap orgImg = bmpPreview;
		// FaceDetector only accepts RGB_565 bitmaps, so any other config is first copied to an
		// immutable RGB_565 bitmap.
		if (orgImg.getConfig() != Bitmap.Config.RGB_565) {
			orgImg = orgImg.copy(Bitmap.Config.RGB_565, false);
		}

		//検出した顔ごとにオーバーレイ画像を合成
		if (overlayImage != null) {
			// At most 10 faces are detected; any beyond that are ignored.
			final FaceDetector.Face[] faces = new FaceDetector.Face[10];
			final FaceDetector dec = new FaceDetector(
					orgImg.getWidth(),
					orgImg.getHeight(),
					faces.length);
			final int count = dec.findFaces(orgImg, faces);
			if (count > 0) {
				FaceDetector.Face face;
				final PointF p = new PointF(0.0f, 0.0f);
				for (int i = 0; i < count; i++) {
					face = faces[i];
					face.getMidPoint(p);
					final float eye = face.eyesDistance();
					final RectF r = new RectF();
					// The face box spans one eye distance on each side of the midpoint, 0.8 above
					// and 1.2 below, so it is two eye distances wide and tall. For example,
					// midpoint (500,400) and eye distance 80 give left 420, top 336, right 580 and
					// bottom 496.
					r.left = p.x - eye;
					r.top = p.y - 0.80f * eye;
					r.right = p.x + eye;
					r.bottom = p.y + 1.20f * eye;

					final Matrix matrix = new Matrix();
					// The central 320x320 area of the overlay is matched to the face box: the
					// scale maps 320 pixels onto the box width, and the translation centres that
					// area on the box, so any margin beyond 320 spills outside it. With a box
					// width of 160 and a 400x400 overlay, the scale is 0.5 and the overlay starts
					// (400-320)/2*0.5 = 20 pixels left of and above the box corner.
					final float matrixScale = r.width() / 320.0f;
					matrix.postScale(matrixScale, matrixScale);
					matrix.postTranslate(r.left - (overlayImage.getWidth() - 320.0f) / 2.0f * matrixScale,
							r.top - (overlayImage.getHeight() - 320.0f) / 2.0f * matrixScale);

					canvas.drawBitmap(overlayImage, matrix, paint);
				}
			}
		}

		// The frame is stretched to the full picture size and drawn last, so it lies over the
		// overlays.
		if (frameImage != null) {
			//フレーム画像合成
			canvas.drawBitmap(frameImage, new Rect(0, 0, frameImage.getWidth(), frameImage.getHeight()), new Rect(0, 0, orgImg.getWidth(),
					orgImg.getHeight()), paint);
		}

		return bmpOutput;
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Bitmap result) {

		// Runs on the UI thread, so the dialog can be dismissed and the view updated here.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;

		// The composited bitmap replaces the preview in the view, and that view is where the save
		// button later reads its image.
		if (result != null) {
			this.imageView.setImageBitmap(result);
		}
	}

}
