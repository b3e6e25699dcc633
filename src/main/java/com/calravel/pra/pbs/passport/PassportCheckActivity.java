/*
 * Runs the passport web login in a JavaScript-enabled WebView and returns the email the user
 * entered. After each page finishes loading, a script from assets is injected, and page scripts
 * can pass form data to AndroidInterface.onFormSubmit; on the login page, the email field is kept.
 * Reaching the profile URL counts as a completed login. The captured email goes back as the
 * activity result, and the WebView is sent to the logout URL.
 */
package com.calravel.pra.pbs.passport;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.pra.common.android.Assets;
import com.calravel.pra.common.view.WebViews;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PassportCheckActivity extends BaseActivity {

    private static final String TAG = PassportCheckActivity.class.getSimpleName();

    /**
     * These URLs are compared with cleaned, lowercased URLs, so a match needs them to be lowercase
     * themselves.
     */
    static final String URL_LOGIN = com.calravel.BuildConfig.BACKEND_URL + "/oauth2/login/";
    static final String URL_PROFILE = com.calravel.BuildConfig.BACKEND_URL + "/oauth2/profile/";
    static final String URL_LOGOUT = com.calravel.BuildConfig.BACKEND_URL + "/oauth2/logout/";

    private WebView mWebView;
    private PbsPassportManager mPbsPassportManager;
    String mCurrentUrl;
    /**
     * Set from the JavaScript bridge in onFormSubmit and read in onLogin; absent until the login
     * form is submitted.
     */
    Optional<String> mUserEmail;
    public static final String EXTRA_EMAIL = App.keys.extra("pbs.EMAIL");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserEmail = Optional.absent();
        mPbsPassportManager = App.ctx().pbsCove();

        setContentView(mWebView = createWebView());

        mWebView.loadUrl(URL_LOGIN);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStop() {
        mWebView.stopLoading();
        super.onStop();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        WebView result = WebViews.withoutAutocorrection(this);
        result.getSettings().setJavaScriptEnabled(true);
        result.setWebViewClient(new ProfileRedirectInterceptor());
        // Exposes the object to page scripts under the name AndroidInterface; only methods marked
        // @JavascriptInterface can be called.
        result.addJavascriptInterface(new AndroidInterface(), "AndroidInterface");
        return result;
    }

    void onLogin() {
        App.toast(getString(R.string.pbs_passport_logged_in_successfully));
        // Without a captured email no result is set, so the caller gets the default canceled
        // result.
        if (mUserEmail.isPresent())
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, mUserEmail.get()));
        finish();
    }

    class ProfileRedirectInterceptor extends WebViewClient {

        private final String mInjection = Assets.loadJsAsOneliner("pbs/passport/js/read_form_on_submit.js");

        ProfileRedirectInterceptor() {
            Log.d(TAG, "RedirectChecker() called with: " + mInjection);
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading() called with: " + "view = [" + view + "], url = [" + url + "]");

            // Example: a URL ending in /OAuth2/Profile/#done becomes one ending in
            // /oauth2/profile/, which can then equal URL_PROFILE.
            url = cleanUrl(url);

            boolean loggedIn = false;
            switch (url) {
                case URL_PROFILE:
                    loggedIn = true;
                    break;
            }

            if (loggedIn) {
                //got the email - now sign out.
                onLogin();
                view.stopLoading();
                view.loadUrl(URL_LOGOUT);
            }

            // Returning false lets the WebView load the URL itself in every case, including the
            // profile one.
            return false;
        }

        private String cleanUrl(String url) {
            return Strings.nullToEmpty(url).replaceAll("#.*?$", "").toLowerCase();
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Stored so onFormSubmit can tell whether the form came from the login page.
            mCurrentUrl = cleanUrl(url);
            Log.d(TAG, "onPageStarted() called with: " + "view = [" + view + "], url = [" + url + "], favicon = [" + favicon + "]");
        }

        @Override public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished() called with: " + "view = [" + view + "], url = [" + url + "]");

            Log.d(TAG, "Load injection: " + mInjection);
            // Injected again on every finished page, since each new page starts without the
            // script.
            view.loadUrl("javascript:" + mInjection);
        }
    }


    /*internal*/class AndroidInterface {

        @JavascriptInterface public void onFormSubmit(String data) {
            // Submissions from any page other than the login page are ignored.
            if (!mCurrentUrl.equals(URL_LOGIN))
                return;

            Log.d(TAG, "onFormSubmit");

            // The data is read as alternating key and value lines. Example: the lines k1, v1, k2
            // give k1=v1 and k2=null, because a trailing key has no value.
            final Iterator<String> i = Splitter.on('\n').split(data).iterator();
            final Map<String, String> m = new HashMap<>();
            while (i.hasNext()) { //assume all are pairs
                final String
                        k = i.next(),
                        v = i.hasNext() ? i.next() : null;
                m.put(k, v);
            }

            // If the data has no email key, the Optional stays absent.
            mUserEmail = Optional.<String>fromNullable(m.get("email"));
        }
    }
}
