/*
 * A WebView that shows one ad picked from an Underwriting, sizes itself to that ad's aspect ratio,
 * loads it by URL or raw HTML, and reports impressions and clicks. setUnderwriting stores the data
 * and, once the view is attached, runs onChangeUnderwriting; every onMeasure calls updateVisualAd
 * again for the offered size, which sets mSelectedAd, mRatio and mNeedReload, and reloadVisual
 * then loads the chosen ad. Taps go through a gesture detector: a click URL is opened at once,
 * while a tap on a loaded ad without one is remembered so that the next navigation the page starts
 * is opened in another app instead.
 */
package com.calravel.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;

import com.calravel.App;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.ScreenSize;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.metrics.google.UnderwritingOpParams;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;
import com.calravel.rbm.data.metrics.Action;

/**
 * Displays underwriting thru WebView.
 */
public class UnderwritingWebView extends WebView implements View.OnTouchListener {

    private static final String TAG = UnderwritingWebView.class.getSimpleName();

    /**
     * Run after each page finishes loading in this view.
     */
    Runnable mOnLoadedListener;
    /**
     * Set by the first finished page load and not cleared anywhere in this class.
     */
    boolean mAdLoaded = false;
    /**
     * Set by a tap on a loaded ad that has no click URL; the next onPageStarted reads it and
     * clears it.
     */
    boolean mIsBannerClicked = false;


    /**
     * This is ratio between width and height hold by
     * current VisualAd.
     */
    private float mRatio = 0;
    /**
     * When true, the ad is scaled to fit within both offered dimensions; when false, it fills the
     * offered width.
     */
    private boolean mFitInside = false;
    private Underwriting mUnderwriting;
    private VisualAd.Type mAdType = VisualAd.Type.BANNER;
    /**
     * Marks a change made while detached, so onAttachedToWindow can apply it later.
     */
    private boolean mUnderwritingChanged = false;
    /**
     * Set when a different ad is picked and cleared in reloadVisual.
     */
    private boolean mNeedReload = false;
    /**
     * One-shot request to reload even if the picked ad is unchanged.
     */
    private boolean forceReload = false;
    private final VisualAd.Size mScreenSize = VisualAd.Size.parse(ScreenSize.getAsString());
    private VisualAd mSelectedAd;
    private String metricsPlacement;

    /**
     * Detects single taps on the ad.
     */
    private final GestureDetector mGestureDetector;


    @SuppressWarnings("UnusedDeclaration")
    public UnderwritingWebView(Context context) {
        super(context);
        // The detector field is final, so each constructor must assign it.
        mGestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
        initView();
    }

    @SuppressWarnings("UnusedDeclaration")
    public UnderwritingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
        initView();
    }

    @SuppressWarnings("UnusedDeclaration")
    public UnderwritingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mGestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
        initView();
    }

    @TargetApi(21)
    @SuppressWarnings("UnusedDeclaration")
    public UnderwritingWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mGestureDetector = new GestureDetector(getContext(), new SingleTapConfirm());
        initView();
    }


    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void initView() {
        final WebSettings webSettings = getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // these line are deprecated since API 19
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Ad HTML may rely on scripts.
        webSettings.setJavaScriptEnabled(true);

        // The client turns in-page navigations after a tap into external opens and records when
        // loading finishes.
        setWebViewClient(new UnderwritingWebViewClient());

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setOnTouchListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before the first layout the pending change stays set; the first onMeasure picks and
        // loads the ad anyway.
        if (!ViewCompat.isLaidOut(this)) {
            return;
        }
        if (mUnderwritingChanged) {
            onChangeUnderwriting();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightMeasureSpec;
        int width = widthMeasureSpec;

        updateVisualAd(widthSize, heightSize);

        // A ratio of 0 means no ad was picked, so the view collapses to zero height.
        if (mRatio == 0) {
            height = 0;
        } else if (!Float.isNaN(mRatio) || mAdType != VisualAd.Type.FULL) {
            // a full ad without a known ratio keeps the offered specs
            if (mFitInside) {
                // Offered 1080x600 (ratio 1.8): a 320x50 ad (6.4) is wider, so height = 1080 / 6.4
                // = 168; a 300x250 ad (1.2) is narrower, so width = 600 * 1.2 = 720.
                if (mRatio > (float) widthSize / heightSize) {
                    height = (int) (widthSize / mRatio);
                } else {
                    width = (int) (heightSize * mRatio);
                }
            } else {
                // Fill the width and derive the height, e.g. 1080 / 6.4 = 168 for a 320x50 ad.
                height = (int) (widthSize / mRatio);
            }
        }
        setMeasuredDimension(width, height);
        // Load the newly picked ad, if any, or reload the current one when forced
        if (mNeedReload || forceReload) {
            reloadVisual();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Covers a reload that is still pending after a size change.
        if (mNeedReload) {
            reloadVisual();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // With no ad, every touch is consumed, so the page never receives it.
        if (mSelectedAd == null) {
            return true;
        }
        boolean shouldConsume = false;
        // Only a single tap-up counts; other events return false and reach the WebView as usual.
        if (mGestureDetector.onTouchEvent(ev)) {
            String url = mSelectedAd.getClickUrl();
            if (LangUtils.isNotEmpty(url)) {
                processOpenUrl(url);
                shouldConsume = true;
            } else if (mAdLoaded){
                mIsBannerClicked = true;
                shouldConsume = false;
            } else {
                // A tap before the ad has loaded is swallowed.
                shouldConsume = true;
            }
        }
        return shouldConsume;
    }

    private void updateVisualAd(int widthSize, int heightSize) {
        final int orientation = getResources().getConfiguration().orientation;
        final VisualAd.Style mainStyle = new VisualAd.Style(mAdType, mScreenSize);
        VisualAd selectedAd = null;
        if (mUnderwriting != null) {
            selectedAd = mUnderwriting.pickTheBestAdSize(mainStyle, orientation, widthSize, heightSize);
        }
        // This compares references, so a new instance counts as a change even if it describes the
        // same ad.
        final boolean adChanged = mSelectedAd != selectedAd;
        mSelectedAd = selectedAd;
        // OR keeps a reload that is still pending from being cleared by a later pick that did not
        // change the ad.
        mNeedReload |= adChanged;
        // For example, a 320x50 ad gives a ratio of 6.4.
        mRatio = selectedAd == null ? 0 : (float) selectedAd.getWidth() / selectedAd.getHeight();
    }

    /**
     * WARNING: Call this from UI thread only.
     */
    public void setUnderwriting(final Underwriting underwriting, String metricsPlacement, Boolean... force) {
        setMetricsData(metricsPlacement);
        mUnderwriting = underwriting;
        mUnderwritingChanged = true;

        // Only the first force value is read; when none is passed, no reload is forced.
        forceReload = LangUtils.isNotEmpty(force) && force[0];
        // While detached, mUnderwritingChanged defers the work to onAttachedToWindow.
        if (ViewCompat.isAttachedToWindow(this)) {
            onChangeUnderwriting();
        }
        // if view is not attached to window no reason to reload.
    }

    public void setOnLoadedListener(Runnable onLoadedListener) {
        mOnLoadedListener = onLoadedListener;
    }

    public void setAdType(VisualAd.Type type) {
        // Null falls back to BANNER.
        mAdType = type == null ? VisualAd.Type.BANNER : type;
    }

    private void onChangeUnderwriting() {
        // Cleared first, so a later attach does not apply the same change twice.
        mUnderwritingChanged = false;
        // Uses the current size, which is 0x0 before the first layout.
        updateVisualAd(getWidth(), getHeight());
        if (mNeedReload || forceReload) {
            reloadVisual();
        }
        // The new ad may have a different ratio, so onMeasure must run again.
        requestLayout();
    }

    private void reloadVisual() {
        if (forceReload) {
            Log.d(TAG, "forced.");
        }
        // Flags are cleared before loading, so later measure passes do not load the same ad again.
        mNeedReload = false;
        forceReload = false;
        final VisualAd ad = mSelectedAd;
        final Underwriting underwriting = mUnderwriting;
        if (ad != null && underwriting != null) {
            Log.i(TAG, "Loading ad: id = " + underwriting.getUnderwritingId()
                    + "; size = " + ad.getWidth() + "x" + ad.getHeight());
            final String visualUrl = ad.getVisualUrl();
            // The visual URL wins over raw HTML; if neither is set, nothing is loaded but an
            // impression is still reported.
            if (visualUrl != null) {
                loadUrl(visualUrl);
            } else if (ad.getRawHtml() != null) {
                Log.d(TAG, "Loading ad: use raw html");
                loadDataWithBaseURL(null, ad.getRawHtml(), "text/html", "UTF-8", null);
            }
            App.ctx().metrics().analytics().underwritingImpression(createOpParams());
        }
    }

    void processOpenUrl(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Metrics.getInstance().sendMetrics(Action.Type.UserAction, Action.User.SelectBannerAd, 1, url);
        App.ctx().metrics().analytics().underwritingClick(createOpParams());
    }

    public boolean isFitInside() {
        return mFitInside;
    }

    public void setFitInside(boolean fitInside) {
        mFitInside = fitInside;
    }

    public VisualAd getSelectedAd() {
        return mSelectedAd;
    }

    private class UnderwritingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            // The remembered tap sends this navigation to processOpenUrl instead of the view;
            // clearing the flag limits this to one navigation per tap.
            if (mAdLoaded && mIsBannerClicked) {
                mIsBannerClicked = false;
                view.stopLoading();
                processOpenUrl(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mAdLoaded = true;
            if (mOnLoadedListener != null) {
                mOnLoadedListener.run();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }
    }

    /**
     * Small detector of single taps.
     */
    static class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Returning true makes GestureDetector.onTouchEvent report the tap-up to onTouch.
            return true;
        }
    }

    private void setMetricsData(String metricsPlacement) {
        this.metricsPlacement = metricsPlacement;
    }

    private UnderwritingOpParams createOpParams() {
        // Built from the selected ad's extras and the placement given to setUnderwriting.
        return new UnderwritingOpParams(mSelectedAd.extras(), metricsPlacement, null);
    }
}
