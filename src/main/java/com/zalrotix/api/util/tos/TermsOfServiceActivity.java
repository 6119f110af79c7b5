/*
 * Full-screen WebView that shows a terms page from a single allowed host, with back, forward,
 * reload and close buttons and a progress bar. onCreate either loads the start page or restores
 * the saved history. TermsWebViewClient stops any page whose authority is not HOST and swaps in an
 * error view. Page events drive the buttons: updateNavigationButtons disables all three when a
 * page starts or after a button press, and onLoadResource re-enables them from the WebView's
 * history.
 */
package com.zalrotix.api.util.tos;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrotix.R;

/**
 * {@link Activity} to display Terms of Service.
 */
public final class TermsOfServiceActivity extends Activity {

    /**
     * HOST is both the start page's authority and the only authority TermsWebViewClient lets a
     * page load from.
     */
    private static final String SCHEME = "https", HOST = "terms.vendor.example",
            LICENSE_PAGE = "license.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_view);
        ActionBar actionBar = TermsOfServiceActivity.this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.indicator);
        // A max of 100 matches the 0 to 100 range that WebChromeClient reports in
        // onProgressChanged; the bar stays hidden until a page starts.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        final WebView webView = (WebView) findViewById(R.id.webview);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new TermsWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }
        });

        // On first creation, the start page is loaded and file access, zoom controls and viewport
        // fitting are set. After recreation, restoreState brings back the history saved in
        // onSaveInstanceState instead of loading the start page again.
        if (savedInstanceState == null) {
            String startPage = SCHEME + "://" + HOST + "/" + LICENSE_PAGE;
            webView.loadUrl(startPage);
            WebSettings settings = webView.getSettings();
            settings.setBuiltInZoomControls(false);
            settings.setAllowFileAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {
            webView.restoreState(savedInstanceState);
        }

        ButtonClickListener buttonListener = new ButtonClickListener();

        Button back = (Button) findViewById(R.id.back_btn);
        Button forward = (Button) findViewById(R.id.forward_btn);
        Button reload = (Button) findViewById(R.id.reload_btn);

        back.setOnClickListener(buttonListener);
        forward.setOnClickListener(buttonListener);
        reload.setOnClickListener(buttonListener);

        Button close = (Button) findViewById(R.id.close_btn);
        // The close button gets a null check and the back, forward and reload buttons do not, so
        // only close may be left out of the layout.
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsOfServiceActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView webView = (WebView) findViewById(R.id.webview);
        // Saves the WebView history so that onCreate can restore it with restoreState.
        webView.saveState(outState);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.webview);
        // Back walks the page history first and leaves the activity only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            WebView webView = (WebView) findViewById(R.id.webview);
            int id = v.getId();
            // A back or forward press that cannot navigate falls to the else branch, which returns
            // early unless the press was reload. For example, back with empty history changes
            // nothing, while any navigation or reload disables the buttons until the next page
            // event re-enables them.
            if (id == R.id.back_btn && webView.canGoBack()) {
                webView.goBack();
            } else if (id == R.id.forward_btn && webView.canGoForward()) {
                webView.goForward();
            } else {
                if (id != R.id.reload_btn) {
                    return;
                }
                webView.reload();
            }
            updateNavigationButtons();
        }
    }

    private class TermsWebViewClient extends WebViewClient {
        /**
         * Set when a page is stopped for a disallowed host or when a load error is reported;
         * cleared on the next onPageFinished.
         */
        private boolean blocked;

        private boolean isAllowedUri(Uri uri) {
            // Compares the whole authority to HOST exactly, so a subdomain, an explicit port or
            // user info makes the URL disallowed; a URL without an authority gives null and is
            // disallowed too.
            return HOST.equals(uri.getAuthority());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Button back = (Button) findViewById(R.id.back_btn);
            Button forward = (Button) findViewById(R.id.forward_btn);
            Button reload = (Button) findViewById(R.id.reload_btn);

            // Runs for each resource load, so after a page start has disabled everything, the
            // buttons and their images follow the current history again, and reload is always
            // re-enabled. The progress bar is then hidden and reset to 0.
            back.setEnabled(view.canGoBack());
            forward.setEnabled(view.canGoForward());
            reload.setEnabled(true);

            ImageView backImage = (ImageView) findViewById(R.id.back_img);
            ImageView forwardImage = (ImageView) findViewById(R.id.forward_img);
            ImageView reloadImage = (ImageView) findViewById(R.id.reload_img);

            backImage.setImageResource(view.canGoBack() ? R.drawable.back_enable : R.drawable.back_disable);
            forwardImage.setImageResource(view.canGoForward() ? R.drawable.forward_enable : R.drawable.forward_disable);
            reloadImage.setImageResource(R.drawable.reload_enable);

            resetProgressIndicator(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Checked on every page start, including links followed inside a page, so navigation
            // away from HOST is stopped and shows the error view.
            blocked = !isAllowedUri(Uri.parse(url));
            if (blocked) {
                view.stopLoading();
                showErrorView(true);
            } else {
                // For an allowed page, the error view is hidden, the buttons stay disabled until
                // onLoadResource, and the progress bar is shown.
                showErrorView(false);
                updateNavigationButtons();
                resetProgressIndicator(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (blocked) {
                blocked = false;
            }
        }

        private void showErrorView(boolean isError) {
            // The error view and the WebView are shown one at a time, never together.
            View errorView = findViewById(R.id.webview_error_view);
            View webView = findViewById(R.id.webview);
            if (isError) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            } else {
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload serves API 23 and later, and the deprecated one below serves older
            // versions; both react to any reported request error, whether or not it is for the
            // main page.
            blocked = true;
            showErrorView(true);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            blocked = true;
            showErrorView(true);
        }
    }

    /**
     * Disables all three buttons and shows their disabled images; onLoadResource turns them back
     * on.
     */
    private void updateNavigationButtons() {
        Button back = (Button) findViewById(R.id.back_btn);
        Button forward = (Button) findViewById(R.id.forward_btn);
        Button reload = (Button) findViewById(R.id.reload_btn);

        back.setEnabled(false);
        forward.setEnabled(false);
        reload.setEnabled(false);

        ImageView backImage = (ImageView) findViewById(R.id.back_img);
        ImageView forwardImage = (ImageView) findViewById(R.id.forward_img);
        ImageView reloadImage = (ImageView) findViewById(R.id.reload_img);

        backImage.setImageResource(R.drawable.back_disable);
        forwardImage.setImageResource(R.drawable.forward_disable);
        reloadImage.setImageResource(R.drawable.reload_disable);
    }

    private void resetProgressIndicator(boolean isLoading) {
        // true shows the bar; false hides it and resets progress to 0, so the next page starts
        // from empty.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.indicator);
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
    }
}
