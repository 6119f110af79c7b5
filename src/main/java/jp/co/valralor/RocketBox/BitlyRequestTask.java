/*
 * AsyncTask that shortens a URL on a background thread and hands the result to the activity that
 * created it, on the UI thread. The activity is held weakly, so if it is gone both the request and
 * the callback are skipped. doInBackground stores the long URL in a field that onPostExecute reads
 * afterward.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import jp.co.valralor.RocketBox.AddPushNotification.APNWebActivity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shortens params[0] through the URL shortener (R.string.bitly_url, answering the short URL as
 * text), then hands the short URL (null on failure), the long URL and data to the activity that
 * created the task.
 */
public class BitlyRequestTask extends AsyncTask<String, Void, String> {
	/**
	 * Set by the caller before execute and passed back unchanged to the activities whose doAction
	 * takes it.
	 */
	public BoxItem data;
	/**
	 * A weak reference, so a pending request does not keep a closed activity in memory.
	 */
	private WeakReference<Activity> activity;
	private String url;

	public BitlyRequestTask(MainActivity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public BitlyRequestTask(WebActivity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public BitlyRequestTask(DetailActivity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public BitlyRequestTask(KokocameraPictureActivity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public BitlyRequestTask(APNWebActivity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	@Override
	protected String doInBackground(String... params) {
		// Stored for onPostExecute, which runs after this method on the UI thread.
		url = params[0];
		Activity action = activity.get();
		if (action == null) {
			return null;
		}
		// The long URL is percent-encoded, a space becoming %20, so its own query string stays
		// inside the single longUrl parameter.
		String requestUrl = action.getString(R.string.bitly_url) + "?format=txt&longUrl=" + Uri.encode(url);
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(requestUrl));
			// Any status other than 200 counts as failure and gives null.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			String shortUrl = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			// A body that is blank after trimming also gives null.
			return shortUrl.length() > 0 ? shortUrl : null;
		} catch (Exception e) {
			// Network and parse errors are swallowed, and the activity just receives a null short
			// URL.
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(String shortUrl) {
		Activity action = activity.get();
		// Each activity gets null as the short URL on failure; DetailActivity and
		// KokocameraPictureActivity are not given data. If the activity has been collected,
		// nothing is called.
		if (action instanceof MainActivity) {
			((MainActivity) action).doAction(shortUrl, url, data);
		} else if (action instanceof WebActivity) {
			((WebActivity) action).doAction(shortUrl, url, data);
		} else if (action instanceof APNWebActivity) {
			((APNWebActivity) action).doAction(shortUrl, url, data);
		} else if (action instanceof DetailActivity) {
			((DetailActivity) action).doAction(shortUrl, url);
		} else if (action instanceof KokocameraPictureActivity) {
			((KokocameraPictureActivity) action).doAction(shortUrl, url);
		}
	}
}
