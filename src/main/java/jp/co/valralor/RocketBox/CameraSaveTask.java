/*
 * Saves the confirmed photo off the UI thread by calling CameraConfirmActivity.savePicture in
 * doInBackground, while a saving dialog stays open in front of the screen. onPostExecute dismisses
 * the dialog and then calls savePictureComplete on success, or shows an error toast when
 * savePicture returned false.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * 写真を保存するタスク
 * 
 */
public class CameraSaveTask extends AsyncTask<Bitmap, Void, Boolean> {

	private WeakReference<CameraConfirmActivity>	activity;
	private Context									context;
	private ProgressDialog							progressDialog;

	public CameraSaveTask(final CameraConfirmActivity activity) {
		this.activity = new WeakReference<CameraConfirmActivity>(activity);
		// The context provides the saving message and the error toast text.
		this.context = activity;
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this.activity.get());
			this.progressDialog.setMessage(this.context.getString(R.string.saving));
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.show();
		}
	}

	/**
	 * {@inheritDoc} 保存する
	 * @see android.os.AsyncTask#doInBackground(Object[])
	 */
	@Override
	protected Boolean doInBackground(final Bitmap... obj) {

		// Runs on a worker thread with the bitmap passed to execute, which is the image shown when
		// save was tapped.
		return this.activity.get().savePicture(obj[0]);
	}

	/**
	 * {@inheritDoc}
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final Boolean result) {

		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;

		// result is the value savePicture returned; any exception in its save steps has already
		// become false there.
		if (result) {
			//保存完了
			this.activity.get().savePictureComplete();
		} else {
			//保存失敗
			Toast.makeText(this.context, this.context.getString(R.string.error), Toast.LENGTH_SHORT).show();
		}
	}
}
