/*
 * Measures and deletes the preload directories under the app's external cache directory and
 * internal files directory. Running the task shows a non-cancelable progress dialog, deletes both
 * trees on the background thread and dismisses the dialog afterwards. formatDirSize is a separate
 * call that reports the current total size of the same two trees.
 */
package jp.co.valralor.RocketBox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class CacheDeleteTask extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog progressDialog;
	private Context context;

	public CacheDeleteTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.cache_processed));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		return deleteCache();
	}

	/**
	 * The Boolean result is not inspected; the dialog is dismissed whether or not the deletion
	 * succeeded.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}

	/**
	 * Recursively sums file lengths; a path that does not exist adds 0.
	 */
	private long getDirSize(File dir) {

		long size = 0;

		if(dir.exists()) {

			if (dir.isDirectory()) {

				for (File file : dir.listFiles()) {
					size += getDirSize(file);
				}
			}
			else {

				size += dir.length();
			}
		}

		return size;
	}

	String formatDirSize() {

		double size = 0;

		// The external tree is counted only while external storage is mounted.
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			size += getDirSize(new File(context.getExternalCacheDir().getPath() + context.getString(R.string.preload)));
		}

		size += getDirSize(new File(context.getFilesDir().getPath() + context.getString(R.string.preload)));

		String display = "0MB";

		if(size > 0) {

			// For example, 3,145,728 bytes gives "3.00MB" and 2048 MB gives "2.00GB"; an empty
			// total keeps "0MB" with no decimals.
			double mega = (size / (double) (1024 * 1024));

			if(mega >= 1024) {
				double giga = mega / 1024;

				display = String.format("%.2fGB", giga);
			}
			else {
				display = String.format("%.2fMB", mega);
			}
		}

		return display;
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; the first
	 * failing child stops the walk with false, and a missing path also returns false.
	 */
	private boolean deleteDir(File dir) {

		boolean result = false;

		if (dir.exists()) {

			if (dir.isDirectory()) {

				for (File child : dir.listFiles()) {

					boolean delResult = deleteDir(child);

					if (!delResult) {
						return false;
					}
				}
			}

			result = dir.delete();
		}
		
		return result;
	}

	private boolean deleteCache() {
	
		boolean result = false;
		
		if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			result = deleteDir(new File(context.getExternalCacheDir().getPath() + context.getString(R.string.preload)));
		} 
		
		// The results are OR-ed, so true means at least one tree was removed; a tree that did not
		// exist contributes false.
		result |= deleteDir(new File(context.getFilesDir().getPath() + context.getString(R.string.preload)));
	
		return result;
	}	
}
