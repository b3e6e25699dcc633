/*
 * Hosts a WebFragment that shows a URL passed in the extras. When BROWSER is true it instead opens
 * the URL in an external browser and finishes. startActivity fills only the URL and title, so any
 * other extras must come from other callers. After recreation it reuses the fragment already
 * attached to the content view. Back stops page loading before the default handling.
 */
package com.calravel.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calravel.app.BaseActivity;
import com.calravel.fragments.WebFragment;

public class WebActivity extends BaseActivity {
    public static final String TAG               = "WebActivity";

    public static final String TITLE         = "title";
    public static final String URLKEY        = "urlKey";
    public static final String BROWSER       = "browser";
    public static final String SHOW_PLAYER   = "showPlayer";
    public static final String AUDIO_URL     = "audioUrl";

    private String       title;
    private WebFragment fragment;
    private Uri         url;


    public static void startActivity(Activity activity, Uri uri, String title) {
        activity.startActivity(new Intent(activity, WebActivity.class)
                .putExtra(URLKEY, uri)
                .putExtra(TITLE, title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        url = (Uri) getIntent().getExtras().get(URLKEY);
        title = getIntent().getExtras().getString(TITLE);

        // On this path no fragment is created, so onBackPressed skips stopLoading.
        if (getIntent().getExtras().getBoolean(BROWSER, false)) {
            WebFragment.startInBrowser(getActivity(), url.toString());
            finish();
        } else {
            // A missing SHOW_PLAYER extra counts as false.
            boolean showPlayer = getIntent().getExtras().containsKey(SHOW_PLAYER) && getIntent().getExtras().getBoolean(SHOW_PLAYER);
            String audioUrl = getIntent().getExtras().getString(AUDIO_URL);

            if (savedInstanceState != null) {
                // Finding the restored fragment keeps a second copy from being added after
                // recreation.
                fragment = (WebFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
            }
            if (fragment == null) {
                fragment = WebFragment.createWebFragment(title, url.toString(), showPlayer, audioUrl);
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment != null) fragment.stopLoading();
        super.onBackPressed();
    }
}
