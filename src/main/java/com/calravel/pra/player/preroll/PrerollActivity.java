/*
 * Shows a full-screen preroll ad for the Underwriting passed in the launching intent, then
 * finishes with RESULT_OK. With a video preroll, an SbtPlayer plays the chosen visual in the video
 * container. A touch on the video opens the ad's click URL, and completion or error closes the
 * screen. Without video, an UnderwritingWebView fades the visual in, and either an audio preroll
 * or a timer decides when it closes. Pause and resume save and restore the video position, destroy
 * releases the players, and the skip, click, completion, error and timer routes all end in
 * closeAd.
 */
package com.calravel.pra.player.preroll;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.app.LocalIntentStarter;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaInfo;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.SbtPlayers;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.metrics.google.UnderwritingOpParams;
import com.calravel.rbm.data.Underwriting;
import com.calravel.rbm.data.VisualAd;
import com.calravel.rbm.data.extra.ExtrasService;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.view.UnderwritingWebView;

import java.io.IOException;

@SuppressWarnings("ConstantConditions")
public class PrerollActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Intent extra key for the Serializable Underwriting; starter() writes it and onCreate reads
     * it back.
     */
    public static final String EXTRA_UNDERWRITING = "com.calravel.extra.UNDERWRITING";
    private static final String TAG = "PrerollActivity";

    private MediaPlayer audioPlayer;
    private SbtPlayer videoPlayer;
    private SbtPlayer.PlayerListener playerListener;
    /**
     * Captured in onPause and sought back to in onResume, so playback continues where it stopped,
     * for example after leaving and returning to the screen.
     */
    private long mLastVideoPosition;
    private Underwriting mUnderwriting;
    private VisualAd mVisualAd;
    /**
     * Set by openAd so that repeated touch events on the video launch the click URL only once;
     * onResume clears it again.
     */
    private boolean adIsOpening;

    /**
     * The underwriting must be Serializable, because onCreate reads it back with
     * getSerializableExtra.
     */
    public static LocalIntentStarter starter(Underwriting underwriting) {
        return new LocalIntentStarter(PrerollActivity.class,
                new Intent().putExtra(EXTRA_UNDERWRITING, underwriting));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any call the base class makes to isAllowedToRotate
        // during creation already sees it.
        mUnderwriting = (Underwriting) getIntent().getSerializableExtra(EXTRA_UNDERWRITING);
        super.onCreate(savedInstanceState);

        // Without an underwriting, or if the base class is already finishing, no layout is set and
        // nothing plays.
        if (mUnderwriting == null || isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_preroll);

        View skipButton = findViewById(R.id.skip);
        // The skip button is only made visible and wired up for skippable underwritings; otherwise
        // it keeps its layout visibility.
        if (mUnderwriting.isSkippable()) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(this);
        }

        if (mUnderwriting.hasVideoPreroll()) {
            mVisualAd = selectProperVisual(mUnderwriting);
            final FrameLayout videoView = (FrameLayout) findViewById(R.id.videoView);
            final SbtPlayer player = SbtPlayers.create();
            videoView.setOnTouchListener(this);
            videoView.setVisibility(View.VISIBLE);
            player.setVisualOutContainer(videoView);
            playerListener = new SbtPlayer.PlayerListener() {
                @Override public void onLoadingChanged(boolean isLoading) {
                    if (!isLoading) {
                        hideProgress();
                    } }
                @Override public void onStateUpdated(PlayerState state) {}
                // Any player error ends the preroll as completion does, so a failed video never
                // leaves an empty screen.
                @Override public void onError(Object state) {
                    closeAd(); }
                @Override public void onCompletion() {
                    closeAd(); } };
            player.addPlayerListener(playerListener);
            player.setUseController(false);
            // Plays the URL of the visual picked by selectProperVisual; setPlayWhenReady makes it
            // start as soon as it is ready.
            player.prepare(new SbtMediaSource(Uri.parse(mVisualAd.getVisualUrl()), SbtMediaSource.ContentType.VIDEO, new SbtMediaInfo()));
            player.setPlayWhenReady(true);
            videoPlayer = player;

            // The impression is recorded when playback is requested, not when the first frame
            // appears.
            App.ctx().metrics().analytics().underwritingImpression(createUnderwritingMetrics());
        } else if (mUnderwriting.hasAnyVisualAd()) {
            loadWebPage();
            if (mUnderwriting.hasAudioPreroll()) {
                playAudioAd();
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        adIsOpening = false;
        if (videoPlayer != null) {
            // On the first resume the saved position is still 0, so the video starts from the
            // beginning.
            videoPlayer.seekTo(mLastVideoPosition);
            videoPlayer.setPlayWhenReady(true);
        }
    }

    @Override protected void onPause() {
        if (videoPlayer != null) {
            mLastVideoPosition = videoPlayer.getPosition();
            videoPlayer.setPlayWhenReady(false);
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (videoPlayer != null) {
            // The listener is removed before stopping, so player callbacks no longer reach this
            // activity while it is destroyed.
            videoPlayer.removePlayerListener(playerListener);
            videoPlayer.stop();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

    @Override @SuppressWarnings("SimplifiableIfStatement") protected boolean isAllowedToRotate() {
        // Rotation is always allowed for video prerolls; for other prerolls the base class
        // decides.
        return (mUnderwriting != null && mUnderwriting.hasVideoPreroll()) || super.isAllowedToRotate();
    }

    /**
     * Back is swallowed, so the screen ends only through skip, the click-through, completion,
     * error or the display timer.
     */
    @Override public void onBackPressed() {
    }

    @Override public void onCompletion(MediaPlayer mp) {
        closeAd();
    }

    /**
     * The audio preroll starts only once its asynchronous preparation has finished.
     */
    @Override public void onPrepared(MediaPlayer mp) {
        audioPlayer.start();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip:
                App.ctx().metrics().analytics().underwritingSkip(getSkipMetrics());
                closeAd();
                break;
        }
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.videoView:
                openAd();
                // Returning true consumes every touch event on the video; openAd's flag keeps the
                // repeated events from reopening the URL.
                return true;
        }
        return false;
    }

    /**
     * Keeps the web view invisible until its content has loaded. It then waits 1 s, fades the view
     * in over 2 s and hides the progress bar.
     */
    private void loadWebPage() {
        final UnderwritingWebView webView = (UnderwritingWebView) findViewById(R.id.webView);
        webView.setVisibility(View.INVISIBLE);
        webView.setAdType(VisualAd.Type.FULL);
        webView.setFitInside(true);
        webView.setOnLoadedListener(() -> {
            // Skips the fade if the view is already visible, so later load notifications do not
            // restart it.
            if (webView.getVisibility() != View.VISIBLE) {
                webView.postDelayed(() -> {
                    Animation animator = new AlphaAnimation(0, 1);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.setDuration(2000);
                    webView.setVisibility(View.VISIBLE);
                    webView.startAnimation(animator);
                    hideProgress();
                }, 1000);
            }
        });
        // Posted to the view's queue, so the underwriting is set after the current onCreate pass
        // completes.
        webView.post(() -> webView.setUnderwriting(mUnderwriting, "Fullscreen"));

        // Without audio, the display duration decides when to close. A duration of 0 falls back to
        // 10, and TimeUtils.seconds turns it into the delay for postDelayed.
        if (!mUnderwriting.hasAudioPreroll()) {
            int displayTimeSec = mUnderwriting.getDisplayDuration();
            if (displayTimeSec == 0) {
                displayTimeSec = 10;
            }
            long endTime = TimeUtils.seconds(displayTimeSec);
            webView.postDelayed(() -> closeAd(), endTime);
        }
    }

    private void playAudioAd() {
        try {
            audioPlayer = new MediaPlayer();
            // An IOException from setDataSource lands in the catch block, which logs it and closes
            // the screen.
            audioPlayer.setDataSource(mUnderwriting.getPrerollUrl());
            audioPlayer.prepareAsync();
            audioPlayer.setOnPreparedListener(this);
            audioPlayer.setOnCompletionListener(this);
            // metrics start
            final ExtrasService.UnderwritingExtra extras = mUnderwriting.extras();
            // The audio impression is logged when preparation starts, before any sound plays.
            metrics().analytics().underwritingImpression(new UnderwritingOpParams(String.valueOf(extras.stationId), extras.stationName, String.valueOf(mUnderwriting.getUnderwritingId()), mUnderwriting.getCampaignName(), "Audio_Pre", null, "Live", "Audio_Panel", null));
        } catch (IOException ex) {
            Log.e(TAG, "Can't play audio ad. Close activity.", ex);
            closeAd();
        }
    }

    /**
     * Opens the click URL in an external viewer, records the click in both metrics systems, then
     * closes the preroll; only the video path sets mVisualAd and reaches this.
     */
    private void openAd() {
        if (adIsOpening) {
            return;
        }
        adIsOpening = true;
        final String clickUrl = mVisualAd.getClickUrl();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        Metrics.getInstance().sendMetrics(Action.Type.UserAction, Action.User.SelectLargeVisualAd, 1, clickUrl);
        App.ctx().metrics().analytics().underwritingClick(createUnderwritingMetrics());
        closeAd();
    }

    /**
     * Shared exit: stops whichever players exist, reports RESULT_OK and finishes. It is
     * package-private so the anonymous player listener can call it.
     */
    @SuppressWarnings("WeakerAccess") void closeAd() {
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Returns the first visual marked full; if none is, it returns the first entry, so the list
     * must hold at least one visual.
     */
    private VisualAd selectProperVisual(Underwriting underwriting) {
        for (VisualAd ad : underwriting.getVisualAds()) {
            if (ad.isFull()) {
                return ad;
            }
        }
        return underwriting.getVisualAds().get(0); // default to first
    }

    void hideProgress() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    private UnderwritingOpParams createUnderwritingMetrics() {
        return new UnderwritingOpParams(mVisualAd.extras(), "Fullscreen", null);
    }

    /**
     * Video prerolls report mVisualAd. Web prerolls report the ad the web view selected, since
     * mVisualAd is only set on the video path.
     */
    private UnderwritingOpParams getSkipMetrics() {
        if (mUnderwriting.hasVideoPreroll()) {
            return createUnderwritingMetrics();
        }
        final UnderwritingWebView webView = (UnderwritingWebView) findViewById(R.id.webView);
        return new UnderwritingOpParams(webView.getSelectedAd().extras(), "Fullscreen", null);
    }
}
