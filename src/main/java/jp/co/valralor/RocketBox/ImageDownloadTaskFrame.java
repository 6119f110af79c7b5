/*
 * Draws a frame image into an ImageView, scaled to fit the screen, and sets the orientation of the
 * activity's overlay layout to match. The constructor immediately renders the bundled
 * coverflow_frame, so the view has a frame before any download. If the task is executed, the
 * inherited download's bitmap is drawn the same way.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class ImageDownloadTaskFrame extends ImageDownloadTask {

	private WeakReference<Activity> activity;
	private Context context;

	public ImageDownloadTaskFrame(ImageView imageView, Activity activity) {
		super(imageView);
		this.activity = new WeakReference<Activity>(activity);
		this.context = this.activity.get().getApplicationContext();

		// Called directly on the constructing thread, which must be the UI thread because it
		// changes views.
		onPostExecute(null);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		Bitmap bg;
		if (result == null) {
			bg = BitmapFactory.decodeResource(context.getResources(),		        
					R.drawable.coverflow_frame);
		} else {
			bg = result;			
		}

		WindowManager mWindowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWindowManager.getDefaultDisplay();

		int sw = display.getWidth();
		int sh = display.getHeight();

		int bw = bg.getWidth();
		int bh = bg.getHeight(); 

		// Fit-inside scaling: the smaller ratio wins. For a 480x800 screen and a 600x400 frame,
		// wScale is 0.8 and hScale is 2.0, so the bitmap is 480x320 and the overlay is set
		// vertical.
		float wScale = (float)sw / bw;
		float hScale = (float)sh / bh;

		int width = bw;
		int height = bh;


		// Requires the activity to still be alive and to contain a LinearLayout with id overlay.
		LinearLayout layoutOverlay = (LinearLayout)this.activity.get().findViewById(R.id.overlay);

		if (wScale < hScale) {
			width = sw;
			height = (int)(bh * wScale);

			layoutOverlay.setOrientation(LinearLayout.VERTICAL);
		} else {
			width = (int)(bw * hScale);
			height = sh;

			layoutOverlay.setOrientation(LinearLayout.HORIZONTAL);
		}		    

		Bitmap bitmap = Bitmap.createBitmap(width,
				height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		Matrix matrix = new Matrix();
		// Both arguments reduce to the smaller ratio, so the frame keeps its aspect ratio.
		matrix.postScale(wScale < hScale ? wScale : hScale,
				wScale > hScale ? hScale : wScale);

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);

		canvas.drawBitmap(bg, matrix, mPaint);

		imageView.setImageBitmap(bitmap);
	}

}
