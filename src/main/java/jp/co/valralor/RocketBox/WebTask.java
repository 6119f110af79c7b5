/*
 * Checks a URL with a GET request off the main thread. Back on the main thread it loads the URL,
 * reloads the page or shows the app's error page, depending on the status code and the load mode.
 * Codes below 400 count as success. Connection failures, and http(s) URLs while on public Wi-Fi,
 * are reported as 404.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebTask extends AsyncTask<Void, Void, Integer> {

	private WeakReference<Activity> m_activity;
	private Context m_context;
	private WebView m_web;
	private String m_url;
	private int m_loadflag;

	public WebTask(Activity act, WebView web, String url, int loadflag) {
		m_activity = new WeakReference<Activity>(act);
		m_context = m_activity.get().getApplicationContext();
		m_web = web;
		m_url = url;
		m_loadflag = loadflag;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		HttpURLConnection http = null;
		int responseCode = 0;
		try {
			// 公衆Wi-Fi接続中のhttp(s)アクセスはエラー扱いにする
			if ((m_url.startsWith("http") || m_url.startsWith("https")) && PublicWifi.isPublicWifi(m_context)) {
				return 404;
			}
			http = (HttpURLConnection) new URL(m_url).openConnection();
			http.setRequestMethod("GET");
			// Only the connect timeout is set, at 1000 ms.
			http.setConnectTimeout(1000);
			http.connect();
			responseCode = http.getResponseCode();
		} catch(IOException e) {
			// 接続に失敗した場合はエラー扱いにする
			responseCode = 404;
		} catch(Exception e) {
			// その他の例外の場合はそれまでのレスポンスコードを返す
		} finally {
			if(http != null) http.disconnect();
		}
		return responseCode;
	}

	@Override
	protected void onPostExecute(Integer responseCode) {
		switch(m_loadflag) {
		case 0: // 新規読み込み
			if(responseCode < 400) {
				m_web.loadUrl(m_url);
			} else {
				m_web.loadUrl(m_context.getString(R.string.error_url));
			}
			break;
		case 1: // 再読み込み
			if(responseCode < 400) {
				m_web.reload();
			} else {
				// When the reload check fails, a local file page is loaded again instead of
				// showing the error page.
				if(m_web.getUrl().startsWith("file:")) {
					m_web.loadUrl(m_web.getUrl());
				} else {
					m_web.loadUrl(m_context.getString(R.string.error_url));
				}
			}
			break;
		case 2: // エラーページからの再読み込み
			if(responseCode < 400) {
				m_web.loadUrl(m_url);
			} else {
				m_web.loadUrl(m_context.getString(R.string.error_url));
			}
			break;
		}
	}
}
