/*
 * Renders a station layout section in a WebView that is itself the holder's item view. On each
 * bind, a feed URL recognised as an image is wrapped in an HTML page built from a bundled asset
 * and sized to its content. Any other URL is loaded directly into a view whose height is scaled
 * from the section's declared width and height to the screen width.
 */
package com.calravel.adapters.stationlayout.holders;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.common.android.Assets;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.UrlUtils;

public class HtmlHolder extends Holder {

    private StationLayout mStationLayout;

    public HtmlHolder(ViewGroup parent, HolderContext context) {
        super(createView(parent));
        // Keeps RecyclerView from rebinding this holder, with its loaded WebView, to another
        // position.
        setIsRecyclable(false);
    }

    @Override
    public void update(ListItem<StationLayout> listItem) {

        WebView webView = (WebView) itemView;

        if(mStationLayout != listItem.value)
            mStationLayout = listItem.value;

        int height = LangUtils.intValue(mStationLayout.getSectionHeight());
        int width = LangUtils.intValue(mStationLayout.getSectionWidth());

        // A zero width would divide by zero in the height calculation below, so 320 is used as the
        // base width instead.
        if (width == 0) {
            width = 320;
        }

        // Scales the section height by screen width over section width; for example a 1080 px wide
        // screen with height 250 and width 320 gives 1080 * 250 / 320 = 843 px, the integer
        // division dropping the fraction.
        int realImageHeight = ((Ctx.res().getDisplayMetrics().widthPixels * height) / (width));
        if (UrlUtils.isImage(mStationLayout.getFeedUrl())) {
            // The asset's imageUrl placeholder is replaced with the HTML-encoded feed URL, and the
            // page is loaded with no base URL.
            webView.loadDataWithBaseURL(null, Assets.readQuietly(itemView.getContext(),"pra/imagePage.html").replace("imageUrl", TextUtils.htmlEncode(mStationLayout.getFeedUrl())),"text/html","utf-8",null);
            final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(layoutParams);
        } else {
            webView.loadUrl(mStationLayout.getFeedUrl());
            final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realImageHeight);
            webView.setLayoutParams(layoutParams);
        }
    }

    private static View createView(ViewGroup parent) {
        WebView webView = new WebView(parent.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode together with a wide viewport lays pages out at full width and zooms them
        // out to fit the view.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        return webView;
    }


}
