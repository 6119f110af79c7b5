package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.core.MessageStore;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

/**
 * Base of the message screen: loads the message of extra "id" (text or number), marks it read,
 * and hands it (null when there is none) to onInitialized.
 */
public abstract class PopinfoBaseMessageView extends Activity {

    /**
     * The client for the message's WebView.
     */
    public static class PopinfoMessageWebViewClient extends WebViewClient {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object id = getIntent().getExtras() == null ? null : getIntent().getExtras().get("id");
        PopinfoMessage message = null;
        if (id != null) {
            message = MessageStore.getMessage(this, Long.parseLong(String.valueOf(id)));
        }
        if (message != null) {
            PopinfoMessageProvider.updateReadFlag(this, String.valueOf(message.id), 1);
        }
        onInitialized(message);
    }

    protected abstract void onInitialized(PopinfoMessage message);

    /**
     * Shows the HTML content in the WebView, without JavaScript.
     */
    protected WebView setPopinfoMessageWebViewSettings(WebView webView, String content) {
        webView.setVisibility(WebView.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        return webView;
    }
}
