/*
 * Shows a web page inside the app. The URL comes in the EXTRA_URL intent extra; showInfoPage fills
 * it with the info URL from resources. onCreate sets up the WebView and calls loadWebPage, which
 * fetches the HTML on a background thread, adds a viewport meta tag in front of it, and loads it
 * with the original URL as the base. Back and forward menu items move through the WebView history.
 * Their visibility is refreshed at each page start and finish and each time the menu is prepared,
 * using the items captured in onPrepareOptionsMenu.
 */
package com.calravel.memberBenefits;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.component.CustomWebViewClient;

public class MemberBenefitsWebActivity extends BaseActivity {
    private final static String TAG = "WebActivity";

    public final static String EXTRA_URL = App.keys.extra("url");

    private String url;
    private WebView mWebView;
    private MenuItem menuItemBack;
    private MenuItem menuItemForward;

    /**
     * Returns without doing anything when the fragment is not attached to an activity.
     */
    public static void showInfoPage(Fragment fragment) {
        final FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        final String infoUrl = activity.getResources().getString(R.string.memberCardInfoButtonUrl);

        final Intent intent = new Intent(activity, MemberBenefitsWebActivity.class);
        intent.putExtra(MemberBenefitsWebActivity.EXTRA_URL, infoUrl);
        activity.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base class may already have called finish during super.onCreate. Returning here
        // skips the layout and WebView setup.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.layout_member_benefits_web_tab);

        getSupportActionBar().setTitle(R.string.info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mWebView = findViewById(R.id.webView);

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new CustomWebViewClient(progressBar) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                hideOrShowButtons();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideOrShowButtons();
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                setProgress(progress * 100);
            }
        });

        // getExtras() must be non-null here, so the starting intent has to carry EXTRA_URL.
        url = MemberBenefitsWebActivity.this.getIntent().getExtras().getString(EXTRA_URL);
        loadWebPage();
    }

    private void loadWebPage() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... in) {
                try {
                    // Runs off the main thread because it is a network fetch. The viewport tag is
                    // put in front of the fetched HTML.
                    return CONTENT_FIX + Httpx.getString(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(String result) {
                // Using the page URL as the base lets relative links, images and scripts in the
                // fetched HTML resolve against it.
                if (result == null) {
                    // The fetch failed, so the WebView loads the URL itself and shows its own error.
                    mWebView.loadUrl(url);
                    return;
                }
                mWebView.loadDataWithBaseURL(url, result, "text/html", "utf-8", null);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.member_benefits_webbrowser_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_back:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                // Returns true even when there is no history in that direction, so the click is
                // used up without going any further.
                return true;
            case R.id.menu_forward:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void hideOrShowButtons(){
        // The menu items stay null until onPrepareOptionsMenu has run. Page events that come
        // before that leave the buttons untouched.
        if (menuItemBack == null){
            return;
        }
        if (menuItemForward == null){
            return;
        }
        menuItemBack.setVisible(mWebView.canGoBack());
        menuItemForward.setVisible(mWebView.canGoForward());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem more = menu.findItem(R.id.more);
        menuItemBack = menu.findItem(R.id.menu_back);
        menuItemForward = menu.findItem(R.id.menu_forward);
        // Refreshes the button visibility as soon as the items are captured, so the menu matches
        // the current history.
        hideOrShowButtons();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the layout width to the device width and fixes both the initial and maximum scale at 1,
     * which stops pinch-zoom on the loaded page.
     */
    private static final String CONTENT_FIX = "<meta name=\"viewport\" content=\"width=device-width," +
                                "height=device-height, initial-scale=1, maximum-scale=1\">";

}
