/*
 * Runs Twitter's OAuth 1.0a sign-in inside a WebView. RequestTokenTask fetches a request token and
 * loads the authorize URL it returns. The WebView client catches the redirect to the callback URL
 * and passes its oauth_verifier to AccessTokenTask, which exchanges it for the access token and
 * stores it. The same consumer and provider objects carry the request token from one task to the
 * other, so they must live for the whole flow. Any failure shows a toast and finishes with
 * RESULT_CANCELED; success finishes with RESULT_OK.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Twitter sign-in (OAuth 1.0a through signpost, against the twitter_*_url settings): shows the
 * authorize page, takes the verifier from the callback URL, saves the access token with
 * TwitterManager.saveToken and sets the preference named by R.string.twitter to true.
 */
public class TwitterOauthActivity extends Activity {
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		consumer = new CommonsHttpOAuthConsumer(getString(R.string.twitter_consumer_key),
				getString(R.string.twitter_consumer_secret));
		provider = new CommonsHttpOAuthProvider(getString(R.string.twitter_request_token_url),
				getString(R.string.twitter_access_token_url), getString(R.string.twitter_authorize_url));

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Catching the callback stops the WebView from loading it; every other URL, such
				// as the authorize page's own links, loads normally.
				if (url.startsWith(getString(R.string.twitter_callback_url))) {
					String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					new AccessTokenTask().execute(verifier);
					return true;
				}
				return false;
			}
		});
		new RequestTokenTask().execute();
	}

	private void fail() {
		Toast.makeText(getApplicationContext(), getString(R.string.share_fail_twitter), Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				return provider.retrieveRequestToken(consumer, getString(R.string.twitter_callback_url));
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authUrl) {
			if (authUrl == null) {
				fail();
			} else {
				webView.loadUrl(authUrl);
			}
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				provider.retrieveAccessToken(consumer, params[0]);
				// retrieveAccessToken has just set the access token and secret on consumer; the
				// task's result is whatever saveToken reports.
				return TwitterManager.saveToken(getApplicationContext(), consumer.getToken(), consumer.getTokenSecret());
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				fail();
				return;
			}
			// The flag is written only after saveToken succeeded, so settings shows Twitter as
			// signed in only when a token is stored.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putBoolean(getString(R.string.twitter), true).commit();
			setResult(RESULT_OK);
			finish();
		}
	}
}
