package com.calravel.component;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Web view client that shows the given progress bar while a page loads and hides it when the page
 * has finished.
 */
public class CustomWebViewClient extends WebViewClient {
    private final ProgressBar mProgressBar;

    public CustomWebViewClient(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
    }
}
