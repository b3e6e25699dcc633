/*
 * createWebFragment packs the title, address, player flag and audio address into the arguments,
 * and also stores the title under the metrics screen-name key. onCreateView layers the WebView, a
 * centred progress bar driven by CustomWebViewClient and, optionally, a player panel at the bottom
 * in one FrameLayout. The page is loaded only in onActivityCreated, after the action bar title is
 * set. startInBrowser is a separate static helper that hands an address to an external browser,
 * and stopLoading lets the host halt the WebView.
 */
package com.calravel.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.calravel.app.BaseFragment;
import com.calravel.component.CustomWebViewClient;
import com.calravel.component.PlayerControl;
import com.calravel.pra.metrics.MetricsHelper;
import com.calravel.rbm.data.Segment;

/**
 * Shows the web page of argument "urlKey" in a WebView, titled with argument "titleKey"; with
 * argument "showPlayer", a player panel offers the audio of argument "audioUrl".
 */
public class WebFragment extends BaseFragment {
    public static final String URL_KEY = "urlKey";
    public static final String TITLE_KEY = "titleKey";
    public static final String SHOW_PLAYER_KEY = "showPlayer";
    public static final String AUDIO_URL_KEY = "audioUrl";

    /**
     * Created in onCreateView; stopLoading checks it for null because it can be called before the
     * view exists.
     */
    private WebView mWebView;

    public static WebFragment createWebFragment(String title, String url, boolean showPlayer, String audioUrl) {
        final Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        args.putString(TITLE_KEY, title);
        args.putString(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, title);
        args.putBoolean(SHOW_PLAYER_KEY, showPlayer);
        args.putString(AUDIO_URL_KEY, audioUrl);

        final WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the url in the browser; a url without a scheme gets "http://".
     */
    public static void startInBrowser(Activity activity, String url) {
        // A null or empty address does nothing instead of launching an intent with no target.
        if (url == null || url.length() == 0) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        mWebView = new WebView(inflater.getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // FrameLayout draws its children in the order they are added, so the progress bar sits
        // over the page and the player panel over both.
        root.addView(mWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ProgressBar progressBar = new ProgressBar(inflater.getContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The progress bar is handed to the client, which therefore controls when it shows and
        // hides.
        mWebView.setWebViewClient(new CustomWebViewClient(progressBar));

        // Without arguments, an empty bundle stands in: there is then no player, a null title and
        // an empty address.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (args.getBoolean(SHOW_PLAYER_KEY)) {
            // A Segment built just for the panel carries only the title and audio address from the
            // arguments, so a null audio address is passed on unchanged.
            final Segment segment = new Segment();
            segment.setTitle(args.getString(TITLE_KEY));
            segment.setAudioUrl(args.getString(AUDIO_URL_KEY));
            final PlayerControl player = new PlayerControl(inflater.getContext(), null);
            root.addView(player, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            player.forceOnDemandVisibility(true);
            player.setTempAudioSegment(segment, null);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();

        final ActionBar actionBar = getActionBar();
        // When there is no action bar, only the page load below happens.
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(args.getString(TITLE_KEY));
        }

        // A missing address loads the empty string.
        mWebView.loadUrl(args.getString(URL_KEY, ""));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so this screen has no options.
        menu.clear();
    }

    public void stopLoading() {
        // Null until onCreateView has run.
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }
}
