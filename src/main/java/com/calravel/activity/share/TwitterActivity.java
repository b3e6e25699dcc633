/*
 * Builds a plain-text send intent aimed at one package, falls back to a web URL when nothing
 * resolves it, and finishes in every case.
 */
package com.calravel.activity.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;

/**
 * Composes a tweet from the extras "twitterCaption" and "twitterUrl" (optional): in the Twitter app
 * when it is installed, otherwise on Twitter's tweet web intent in the browser. It shows nothing of
 * its own and finishes at once.
 */
public class TwitterActivity extends Activity {
    private static final String TAG = TwitterActivity.class.getSimpleName();
    public static final String EXTRA_CAPTION = "twitterCaption";
    public static final String EXTRA_URL = "twitterUrl";
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String TWEET_WEB_INTENT = "https://twitter.com/intent/tweet";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String caption = getIntent().getStringExtra(EXTRA_CAPTION);
        final String url = getIntent().getStringExtra(EXTRA_URL);

        final Intent app = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage(TWITTER_PACKAGE)
                .putExtra(Intent.EXTRA_TEXT, LangUtils.isNotEmpty(url) ? caption + " " + url : caption);
        try {
            // resolveActivity returns null when no activity in that package accepts a plain-text
            // ACTION_SEND, for example when the app is not installed.
            if (app.resolveActivity(getPackageManager()) != null) {
                startActivity(app);
            } else {
                // The web form gets text and url as separate query parameters, encoded by
                // Uri.Builder; a null caption becomes empty text.
                final Uri.Builder web = Uri.parse(TWEET_WEB_INTENT).buildUpon()
                        .appendQueryParameter("text", caption == null ? "" : caption);
                if (LangUtils.isNotEmpty(url)) web.appendQueryParameter("url", url);
                startActivity(new Intent(Intent.ACTION_VIEW, web.build()));
            }
        } catch (ActivityNotFoundException e) {
            // Either start fails when no activity handles the intent; the user then sees the
            // generic error toast.
            Log.w(TAG, "Nothing can compose a tweet", e);
            App.toast(getString(R.string.unknown_error));
        }
        // Reached whatever happened, since the screen has no layout of its own.
        finish();
    }
}
