/*
 * Shows a captured photo for confirmation and lets the user save it or go back. onCreate loads the
 * preview from an app-private file, reads the item passed as the Intent extra "data", and starts
 * CameraConfirmTask to draw that item's overlay and frame into the preview ImageView. The save
 * button hands the bitmap currently shown to CameraSaveTask, which runs savePicture on a worker
 * thread and then calls savePictureComplete on success. The data field read in onCreate supplies
 * the id and title used by onResume, savePicture and savePictureComplete.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 撮影した写真を確認・保存する画面
 * 
 */
public class CameraConfirmActivity extends Activity {

	/**
	 * Name of the app-private file holding the captured image; onCreate reads it with
	 * openFileInput, so it must exist before this screen opens.
	 */
	private static final String	PREVIEW_FILE	= "preview.jpg";

	private ImageView			preview;

	private KokocameraItem		data;

	/**
	 * Guards the save button: it is set on the first tap and not cleared anywhere in this class,
	 * so later taps start no further save task.
	 */
	private boolean				isWaiting;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.camera_confirm);

		//プレビュー
		FileInputStream fis = null;
		// If any step in this block throws, the rest is skipped without notice, so the compositing
		// task is never started.
		try {
			fis = this.openFileInput(PREVIEW_FILE);
			final byte[] buf = new byte[fis.available()];
			fis.read(buf);
			this.preview = (ImageView) findViewById(R.id.preview);
			this.preview.setImageBitmap(BitmapFactory.decodeByteArray(buf, 0, buf.length));

			this.data = (KokocameraItem) this.getIntent().getSerializableExtra("data");
			// The frame URL goes first and the overlay URL second, matching url[0] and url[1] in
			// CameraConfirmTask.doInBackground.
			new CameraConfirmTask(this, this.preview).execute(this.data.frameUrl, this.data.overlayUrl);
		} catch (final Exception e) {
			// do nothing
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (final Exception e) {
				// do nothing
			}
		}

		this.isWaiting = false;

		//保存ボタン
		final Button save = (Button) this.findViewById(R.id.btnSave);
		// Alpha 192 of 255 gives about 75% opacity; the retake button uses the same value.
		save.getBackground().setAlpha(192);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (!CameraConfirmActivity.this.isWaiting) {
					CameraConfirmActivity.this.isWaiting = true;

					// Saves whatever the ImageView shows at tap time: the decorated image if
					// CameraConfirmTask has finished, otherwise the plain preview.
					final Bitmap bitmap = ((BitmapDrawable) CameraConfirmActivity.this.preview.getDrawable()).getBitmap();
					(new CameraSaveTask(CameraConfirmActivity.this)).execute(bitmap);
				}
			}
		});

		//撮り直しボタン
		final Button retake = (Button) this.findViewById(R.id.btnRetake);
		retake.getBackground().setAlpha(192);
		retake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// No setResult call is made on this path, so the caller gets the default
				// RESULT_CANCELED.
				CameraConfirmActivity.this.finish();
			}

		});
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// The page view is reported on every resume, using the id of the item from the Intent.
		super.onResume();
		//ページトラッキング
		TrackerManager.trackingPageCamera_taked(this.data.id);
	}

	/**
	 * 写真を保存する
	 * @param bitmap
	 * @return 保存に成功した場合 true
	 */
	public boolean savePicture(Bitmap bitmap) {
		//反射付与
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - height / 3, width, height / 3, matrix, false);

		Bitmap compositeImage = Bitmap.createBitmap(width, height + height / 3, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(compositeImage);
		canvas.drawBitmap(bitmap, 0f, 0f, null);
		canvas.drawBitmap(reflection, 0f, height + 3f, null);

		Paint paint = new Paint();
		LinearGradient shader = new LinearGradient(0,
				bitmap.getHeight(), 0, compositeImage.getHeight() + 3,
				0x66ffffff, 0xffffff, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, compositeImage.getHeight() + 3, paint);

		// The file is named after the item id, so id 42 gives 42.jpg in private storage, and
		// saving again for the same item overwrites it.
		String filename = this.data.id + ".jpg";
		ByteArrayOutputStream baos = null;
		FileOutputStream os = null;
		try {
			//内部ストレージに読み込みデータとして保存
			baos = new ByteArrayOutputStream();
			// The image is encoded to JPEG at quality 100 in memory, then written to the file in
			// one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			os = this.openFileOutput(filename, MODE_PRIVATE);
			os.write(baos.toByteArray());

			// The three share flags are cleared before the database update, so the row written
			// next has all of them false.
			this.data.isFacebook = false;
			this.data.isTwitter = false;
			this.data.isWeibo = false;

			//DBを更新
			SQLiteDatabaseManager.updateKokocamera(this.getApplicationContext(), this.data);

		} catch (final Exception e) {
			// A failure in encoding, writing or the database update returns false, which
			// CameraSaveTask shows as an error toast; the gallery insert below is then skipped.
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
			}
		}
		//アルバムに登録
		MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, this.data.title, null);
		// The gallery entry is added with the item title as its title; true is returned whatever
		// insertImage returns.
		return true;
	}

	/**
	 * 写真を保存完了
	 */
	public void savePictureComplete() {

		// Runs on the UI thread from CameraSaveTask after a successful save; the cache is cleared
		// before the result is sent back.
		KokocameraItemAdapterTaked.clearCache();

		final Intent intent = new Intent();
		// The caller receives the saved item's id under the key "id" together with RESULT_OK.
		intent.putExtra("id", this.data.id);
		this.setResult(RESULT_OK, intent);

		this.finish();
	}
}
