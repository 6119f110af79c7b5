package jp.co.valralor.RocketBox;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Loads a thumbnail like ImageDownloadTask, then shows the overlay (the play mark of a video), if
 * there is one, and hides the progress bar.
 */
public class ImageDownloadTaskOver extends ImageDownloadTask {
	private ImageView overlay;
	private ProgressBar progress;

	public ImageDownloadTaskOver(ImageView imageView, ImageView overlay, ProgressBar progress) {
		super(imageView);
		this.overlay = overlay;
		this.progress = progress;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null && overlay != null) {
			overlay.setImageResource(R.drawable.video_play);
			overlay.setVisibility(View.VISIBLE);
		}
		progress.setVisibility(View.GONE);
	}
}
