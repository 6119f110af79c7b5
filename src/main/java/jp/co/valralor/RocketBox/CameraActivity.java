/*
 * Shows a full-width camera preview under an overlay with a frame image and take and cancel
 * buttons, and captures a photo. A take tap starts autofocus. The focus callback takes the
 * picture, and onPictureTaken downsamples, rotates and scales it to the preview's on-screen size.
 * It then saves the result to a private file and opens CameraConfirmActivity with the same
 * KokocameraItem. When that screen returns RESULT_OK, its id extra is passed back to this
 * activity's caller. The inner CameraView opens the camera when its surface is created, sizes the
 * preview on each surface change and releases the camera when the surface is destroyed.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements Camera.AutoFocusCallback, Camera.PictureCallback {

	private final static int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;

	private static final String PREVIEW_FILE = "preview.jpg";

	/**
	 * Static, so shared by all instances; both are chosen in surfaceChanged.
	 */
	private static Camera.Size pictureSize;
	private static Camera.Size previewSize;

	/**
	 * Set on a take tap and cleared when capture fails or the activity resumes, so repeated taps
	 * cannot start a second focus and capture.
	 */
	private boolean isWaiting;

	private ImageView frame;
	private CameraView cameraView;

	private KokocameraItem data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Its frameUrl and id are read here and in onResume, and the whole item is forwarded to
		// the confirm screen.
		data = (KokocameraItem) getIntent().getSerializableExtra("data");

		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// 枠付きのカメラ画面
		cameraView = new CameraView(getApplicationContext());

		ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);

		// The camera view is added first so the overlay added by addContentView draws on top of
		// it.
		layout.addView(cameraView, params);

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		FrameLayout cameraLayout = (FrameLayout) inflater.inflate(R.layout.camera, null);
		addContentView(cameraLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 枠画像設定
		frame = (ImageView) findViewById(R.id.frame);
		new ImageDownloadTaskFrame(frame, this).execute(data.frameUrl);

		Button takeButton = (Button) findViewById(R.id.btnTake);
		// An alpha of 192 out of 255 leaves the buttons partly see-through over the preview.
		takeButton.getBackground().setAlpha(192);

		takeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isWaiting) {
					isWaiting = true;
					// The picture is taken from onAutoFocus whether or not focusing succeeded.
					cameraView.camera.autoFocus(CameraActivity.this);
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.getBackground().setAlpha(192);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CameraActivity.this.finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		TrackerManager.trackingPageCamera(data.id);

		// Clearing the flag here lets the user take another photo after returning from the confirm
		// screen.
		isWaiting = false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			// Only RESULT_OK closes this screen; any other result leaves it open for another
			// attempt.
			int no = data.getExtras().getInt("id");

			Intent i = new Intent();
			i.putExtra("id", no);

			setResult(RESULT_OK, i);

			finish();
		}
	}

	class CameraView extends SurfaceView implements SurfaceHolder.Callback {

		public Camera camera;
		private SurfaceHolder holder;

		@SuppressWarnings("deprecation")
		CameraView(Context context) {
			super(context);

			holder = getHolder();
			holder.addCallback(this);
			// Older platform versions need this surface type for camera preview; newer versions
			// set it automatically.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Opens the first back-facing camera and rotates its preview 90 degrees for a portrait
			// screen; if attaching the preview fails, the camera is released and the field set to
			// null.
			camera = Camera.open();
			try {
				camera.setDisplayOrientation(90);
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// This callback can run more than once, so the preview is stopped before the
			// parameters change and restarted at the end.
			camera.stopPreview();

			Camera.Parameters parameters = camera.getParameters();

			List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
			List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

			// Both sizes are chosen against the same 4:3 target of 1024x768 using one selector.
			pictureSize = getOptimalPreviewSize(pictureSizes, 1024, 768);
			previewSize = getOptimalPreviewSize(previewSizes, 1024, 768);

			parameters.setPreviewSize(previewSize.width, previewSize.height);
			parameters.setPictureSize(pictureSize.width, pictureSize.height);

			ViewGroup.LayoutParams param = getLayoutParams();

			int width  = parameters.getPreviewSize().width;
			int height = parameters.getPreviewSize().height;

			Log.e("test", "preview:" + String.valueOf(previewSize.width) + " " + String.valueOf(previewSize.height));
			Log.e("test", "picture:" + String.valueOf(pictureSize.width) + " " + String.valueOf(pictureSize.height));

			WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			param.width  = display.getWidth();
			// The height is the display width times the preview's width-to-height ratio, because
			// the 90-degree rotation makes the sensor's long side vertical; e.g. a 1024x768
			// preview on a 720-pixel-wide display gives 720 × 1024 / 768 = 960.
			param.height = (int) ((float) previewSize.width / (float) previewSize.height * display.getWidth());

			setLayoutParams(param);

			Log.e("test", "layout:" + String.valueOf(param.width) + " " + String.valueOf(param.height));

			camera.setParameters(parameters);
			camera.startPreview();
		}

		/**
		 * Among sizes within 0.05 of the w/h ratio, picks the height closest to h, keeping the
		 * first on a tie; if none qualifies, it picks the closest height regardless of ratio, and
		 * a null list gives null. For target 1024x768 (1.333), 1280x720 is skipped, 800x600
		 * differs by 168 and 1280x960 by 192, so 800x600 wins.
		 */
		private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
			final double ASPECT_TOLERANCE = 0.05;
			double targetRatio = (double) w / h;

			if (sizes == null) {
				return null;
			}

			Camera.Size optimalSize = null;

			double minDiff = Double.MAX_VALUE;

			int targetHeight = h;

			// Try to find an size match aspect ratio and size
			for (Camera.Size size : sizes) {
				double ratio = (double) size.width / size.height;

				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
					continue;
				}

				if (Math.abs(size.height - targetHeight) < minDiff) {

					optimalSize = size;

					minDiff     = Math.abs(size.height - targetHeight);
				}
			}

			// no size matches the aspect ratio: take the closest height
			if (optimalSize == null) {

				minDiff = Double.MAX_VALUE;

				for (Camera.Size size : sizes) {

					if (Math.abs(size.height - targetHeight) < minDiff) {

						optimalSize = size;

						minDiff     = Math.abs(size.height - targetHeight);
					}
				}
			}

			return optimalSize;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing the camera here is what lets it be opened again later.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Only a JPEG callback is passed, so onPictureTaken receives the compressed image.
		camera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] imgdata, Camera camera) {

		camera.stopPreview();
		camera.setPreviewCallback(null);

		FileOutputStream fileOutputStream = null;

		ViewGroup.LayoutParams param = cameraView.getLayoutParams();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only reads the image dimensions into options; it creates no bitmap.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length, options);

		// リサイズ
		int rate;

		if (param.height < Math.max(options.outWidth, options.outHeight)) {

			// The sample size is the integer ratio plus one, e.g. a 3264-pixel long side and a
			// 960-pixel layout height give 3264 / 960 = 3, plus 1 = 4; without the larger long
			// side, no sampling is applied.
			rate = (Math.max(options.outWidth, options.outHeight) / param.height) + 1;

			options.inSampleSize = rate;
		}

		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length, options);

		Matrix matrix = new Matrix();

		matrix.postRotate(90);

		WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();

		// After the 90-degree turn, the bitmap's height becomes its width, so layout width is
		// matched to bitmap height and layout height to bitmap width, stretching the image to
		// exactly the preview's size.
		float widthRate  = (float) param.width / (float) bitmap.getHeight();
		float heightRate = (float) param.height / (float) bitmap.getWidth();

		matrix.postScale(widthRate, heightRate);

		Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		int dw = display.getWidth();
		int dh = display.getHeight();

		ByteArrayOutputStream byteArrayOutputStream = null;

		try {

			byteArrayOutputStream = new ByteArrayOutputStream();

			// The full-quality JPEG goes to the same private file on each capture, replacing the
			// previous preview.
			rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

			fileOutputStream = openFileOutput(PREVIEW_FILE, Context.MODE_PRIVATE);

			fileOutputStream.write(byteArrayOutputStream.toByteArray());
			fileOutputStream.close();

			byteArrayOutputStream.close();

			Intent intent = new Intent(getApplicationContext(), CameraConfirmActivity.class);

			intent.putExtra("data", data);

			// Request code 0; the outcome is handled in onActivityResult.
			startActivityForResult(intent, 0);

		} catch (Exception e) {
			// On any failure the preview is restarted and the flag cleared so the user can try
			// again.
			cameraView.camera.startPreview();
			isWaiting = false;
		} finally {

			// Closes the streams if an exception left them open; closing one that was already
			// closed is a no-op.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {}
			}

			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (Exception e) {}
			}
		}
	}
}
