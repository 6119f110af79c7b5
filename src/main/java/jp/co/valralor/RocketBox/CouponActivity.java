/*
 * Loads the coupon URL passed in the intent into a WebView under a coupon subtitle, records the
 * page view for the spot id, and closes when the action bar's up arrow is tapped.
 */
package jp.co.valralor.RocketBox;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows a spot's coupon page (extra "url") in a WebView. Extra "id" is the spot, -1 when unknown.
 */
public class CouponActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.web);

		((TextView) findViewById(R.id.subTitleText)).setText(R.string.coupon);
		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps the links the page follows inside this WebView instead of
		// handing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));

		TrackerManager.trackingPageCoupon(getIntent().getIntExtra("id", -1));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
