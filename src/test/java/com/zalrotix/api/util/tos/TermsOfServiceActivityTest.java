/*
 * Starts TermsOfServiceActivity and drives its WebViewClient by hand to check the page it loads
 * and how it shows loading, a loaded resource and a page on another host.
 */
package com.zalrotix.api.util.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceActivityTest {
    /**
     * The only page the activity is expected to load; a page on another host counts as an error.
     */
    private static final String TERMS = "https://terms.vendor.example/license.html";

    @Test
    public void loadsTheTermsPageAndShowsProgressWhileLoading() {
        TermsOfServiceActivity activity = Robolectric.setupActivity(TermsOfServiceActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(TERMS, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Page start shows the progress indicator and hides the error view.
        client.onPageStarted(webView, TERMS, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview_error_view).getVisibility());
        // A loaded resource hides the indicator and leaves reload enabled.
        client.onLoadResource(webView, TERMS);
        assertEquals(View.GONE, activity.findViewById(R.id.indicator).getVisibility());
        assertTrue(activity.findViewById(R.id.reload_btn).isEnabled());
    }

    @Test
    public void refusesAPageOnAnotherHost() {
        TermsOfServiceActivity activity = Robolectric.setupActivity(TermsOfServiceActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://other.example/license.html", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_error_view).getVisibility());
        // Another host shows the error view and hides the web view itself.
        assertEquals(View.GONE, webView.getVisibility());
    }
}
