package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video or sound: extra "url" (http) or "file" (a file:// in the template or a preload).
 * Extra "id" is the spot, -1 when unknown.
 */
public class VideoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);

		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = getIntent().getStringExtra("file");
		}

		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(url));
		videoView.start();

		TrackerManager.trackingPageMovie(getIntent().getIntExtra("id", -1));
	}
}
