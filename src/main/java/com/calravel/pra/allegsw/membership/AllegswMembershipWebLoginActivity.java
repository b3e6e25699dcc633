/*
 * Loads the membership login page in a JavaScript-enabled WebView and waits for the page to report
 * an account name through a JavaScript bridge. MetadataWatcher records each page's URL as it
 * starts loading and runs a script from the app's assets when the page finishes.
 * AndroidInterface.onDataFound accepts the name only while the current page shares the login
 * page's origin. It then returns the name as RESULT_OK with EXTRA_ACCOUNT_NAME and closes the
 * activity.
 */
package com.calravel.pra.allegsw.membership;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.common.android.Assets;
import com.calravel.pra.common.view.WebViews;

public class AllegswMembershipWebLoginActivity extends BaseActivity {

    private static final String TAG = AllegswMembershipWebLoginActivity.class.getSimpleName();
    public static final String EXTRA_ACCOUNT_NAME = App.keys.extra("ACCOUNT_NAME");

    private WebView mWebView;
    /**
     * Written on the UI thread in onPageStarted and read from the JavaScript bridge, which runs on
     * another thread, hence volatile.
     */
    private volatile String mPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView view = createWebView();
        setContentView(mWebView = view);
        view.loadUrl(getString(R.string.allegsw__login_page_url));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStop() {
        mWebView.stopLoading();
        super.onStop();
    }

    private WebView createWebView() {
        final WebView webView = WebViews.withoutAutocorrection(this);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MetadataWatcher());
        webView.addJavascriptInterface(new AndroidInterface(), "AndroidInterface");
        return webView;
    }

    private boolean isLoginOrigin(String url) {
        if (url == null) {
            return false;
        }
        final Uri page = Uri.parse(url);
        final Uri login = Uri.parse(getString(R.string.allegsw__login_page_url));
        return login.getScheme() != null && login.getScheme().equalsIgnoreCase(page.getScheme())
                && login.getHost() != null && login.getHost().equalsIgnoreCase(page.getHost())
                && login.getPort() == page.getPort();
    }

    class AndroidInterface {

        @JavascriptInterface
        public void onDataFound(String accountName) {
            // Empty names, and names reported while the current page is outside the login origin,
            // are ignored and leave the activity open.
            if (LangUtils.isNotEmpty(accountName) && isLoginOrigin(mPageUrl)) {
                setResult(RESULT_OK,
                        new Intent()
                                .putExtra(EXTRA_ACCOUNT_NAME, accountName)
                );
                finish();
            }
        }
    }

    class MetadataWatcher extends WebViewClient {

        /**
         * Loaded once per watcher, when the activity builds its WebView.
         */
        private final String mInjection = Assets.loadJsAsOneliner("allegsw/membership/js/read_meta.js");

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, so the script is injected again after each
            // navigation.
            view.loadUrl("javascript:" + mInjection);
        }
    }
}
