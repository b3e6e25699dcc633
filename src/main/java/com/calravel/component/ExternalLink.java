package com.calravel.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravel.activity.WebActivity;

/**
 * A link a help entry opens: in the app's web screen, or handed to the browser when inBrowser is
 * set (WebActivity does the hand-off).
 */
public class ExternalLink {
    public final Uri uri;
    public final boolean inBrowser;

    public ExternalLink(Uri uri, boolean inBrowser) {
        this.uri = uri;
        this.inBrowser = inBrowser;
    }

    public Intent intent(Context context, String title) {
        return new Intent(context, WebActivity.class)
                .putExtra(WebActivity.URLKEY, uri)
                .putExtra(WebActivity.TITLE, title)
                .putExtra(WebActivity.BROWSER, inBrowser);
    }

    public void open(Context context, String title) {
        context.startActivity(intent(context, title));
    }
}
