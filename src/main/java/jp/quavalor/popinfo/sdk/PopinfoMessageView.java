/*
 * Activity that renders one message once the base class passes it to onInitialized. It inflates
 * the message layout and sets the title. It then shows the body in one of two ways, chosen by
 * contentType: as plain text in a TextView, or as HTML in a WebView. A back button opens the
 * message list and closes this screen. An open-URL button forwards the message's url and id to
 * PopinfoUiUtils.openUrl, and links tapped inside the HTML body are handed to an external
 * ACTION_VIEW activity.
 */
package jp.quavalor.popinfo.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBaseMessageView;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

/**
 * PopinfoBaseMessageViewの実装クラス
 */
public class PopinfoMessageView extends PopinfoBaseMessageView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInitialized(PopinfoMessage message) {
		// With a null message no content view is set and none of the widget lookups run, so the
		// screen stays empty.
		if(message != null) {
			// Layoutの設定
			setupDefautLayout();
			// デフォルトのウィジェットのセットアップ
			setupDefaultWidgets(message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Layoutの設定
	 */
	private void setupDefautLayout() {
		setContentView(R.layout.popinfo_message_view);
	}

	/**
	 * デフォルトのウィジェットのセットアップ
	 */
	private void setupDefaultWidgets(final PopinfoMessage message) {

		// titleに情報をセット
		TextView tvTitle = (TextView)findViewById(R.id.popinfo_message_title);
		tvTitle.setText(message.title);

		TextView tvMessage = (TextView)findViewById(R.id.popinfo_message);
		// Both body views start hidden and at most one is made visible. A contentType such as
		// "image/png" matches neither branch, so only the title shows.
		tvMessage.setVisibility(TextView.GONE);
		// Message部分に情報をセット
		if(TextUtils.equals(message.contentType, "text/plain") || TextUtils.isEmpty(message.contentType)) {
			tvMessage.setText(message.content);
			tvMessage.setVisibility(TextView.VISIBLE);
		}

		WebView webViewMessage = (WebView)findViewById(R.id.popinfo_html_message);
		webViewMessage.setVisibility(WebView.GONE);
		// WebViewにセット
		if(TextUtils.equals(message.contentType, "text/html")) {
			// The HTML body is passed to the base class's setPopinfoMessageWebViewSettings as
			// message.content, and the client attached below replaces the default link handling.
			setupDefaultWebView(webViewMessage, message);
		}

		Button imgBtnShowList = (Button)findViewById(R.id.popinfo_imgbtn_back);
		imgBtnShowList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// メッセージ一覧を表示
				PopinfoUiUtils.showPopinfoList(PopinfoMessageView.this);
				// The detail screen finishes after the list is started, so going back from the
				// list does not return here.
				finish();
			}
		});
		
		// OpenUrlボタンの表示制御とイベント設定
		final long messageId = message.id;
		final String url = message.url;
		Button btnOpenUrl = (Button)findViewById(R.id.popinfo_open_url);
		// Visibility is only ever switched on here. With id 12 and an empty url, the button keeps
		// whatever visibility the layout gives it.
		if(messageId >= 0 && !TextUtils.isEmpty(url)) {
			btnOpenUrl.setVisibility(Button.VISIBLE);
		}
		
		// The listener is attached whether or not the button is shown, and it captures the url and
		// id read above.
		btnOpenUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					PopinfoUiUtils.openUrl(PopinfoMessageView.this, url, messageId);
				} catch (InvalidArgumentException e) {
				}
			}
		});
	}

	/**
	 * デフォルトのWebViewのセットアップ
	 *
	 * @param webView
	 *            WebViewオブジェクト
	 * @param message
	 *            表示するメッセージ
	 */
	private void setupDefaultWebView(WebView webView, PopinfoMessage message) {
		// メッセージの情報に基づき設定し、WebView内のリンク押下時はブラウザを起動
		setPopinfoMessageWebViewSettings(webView, message.content).setWebViewClient(new PopinfoMessageWebViewClient() {
			@Override
			public void onScaleChanged(WebView view, float oldScale, float newScale) {
				super.onScaleChanged(view, oldScale, newScale);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				super.shouldOverrideUrlLoading(view, url);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				
				// Returning true stops the WebView from navigating itself, so the message page
				// stays loaded whether or not an activity handled the link.
				return true;
			}
		});
	}
}
