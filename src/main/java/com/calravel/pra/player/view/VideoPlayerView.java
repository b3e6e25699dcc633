/*
 * Shows a cover image with a play icon and swaps it for a video container and progress bar when
 * the icon is tapped. A Player registered through registerPlayer renders into the video container,
 * and its state and loading callbacks hide the progress bar and decide whether the top panel is
 * shown. A share icon appears only while a share intent or intent loader is set, and a cast button
 * is wired up when casting is available. A player stays attached until unregisterPlayer is called
 * or another player is registered.
 */
package com.calravel.pra.player.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.SbtPlayerSwitcher;
import com.calravel.player.local.SbtPlayerYoutube;
import com.calravel.player.remote.cast.CastHelper;
import com.calravel.pra.player.Player;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class VideoPlayerView extends FrameLayout {
    /**
     * One listener instance is kept so the same object passed to addCallback can later be passed
     * to removeCallback.
     */
    private final Player.Callback playerListener = new MyPlayerListener();
    private final ImageView cover;
    private final ImageView playIcon;
    private final FrameLayout videoView;
    private final View topPanel;
    private final View progressBar;
    private final ImageView shareIcon;
    /**
     * The currently attached player, or null; onPlayIconClick and ensureTopPanelVisibility read
     * it.
     */
    private Player player;
    private Runnable onPlayIconClickListener;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating attaches the layout's children to this view, so it must come before the
        // findViewById lookups below.
        inflate(context, R.layout.view_videoplayer, this);
        cover = findViewById(R.id.coverImage);
        playIcon = findViewById(R.id.playIcon);
        videoView = findViewById(R.id.videoView);
        topPanel = findViewById(R.id.topPanel);
        progressBar = findViewById(R.id.progressBar);
        shareIcon = findViewById(R.id.shareIcon);
        // The media route button is only configured when CastHelper reports casting is usable;
        // otherwise it is left as inflated.
        if (CastHelper.isCastOk()) {
            final MediaRouteButton mediaRouteButton = findViewById(R.id.media_route_button);
            CastButtonFactory.setUpMediaRouteButton(getContext().getApplicationContext(), mediaRouteButton);
        }
        // Taps go through onPlayIconClick, which updates visibility before running any external
        // listener.
        playIcon.setOnClickListener(v -> onPlayIconClick());
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    /**
     * A null or empty URL leaves whatever image the cover already shows.
     */
    public void setCoverImage(String pictureUrl) {
        if (LangUtils.isNotEmpty(pictureUrl)) {
            ImageLoader.getInstance().displayImage(pictureUrl, cover);
        }
    }

    public void setOnPlayIconClickListener(Runnable onPlayIconClickListener) {
        this.onPlayIconClickListener = onPlayIconClickListener;
    }

    /**
     * Passing the already attached player returns early, so the callback is not added twice;
     * otherwise the previous player is detached first, the top panel is set for the new one, and
     * output and callbacks are then attached.
     */
    public void registerPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        unregisterPlayer();
        this.player = player;
        ensureTopPanelVisibility();
        player.setVisualOutContainer(videoView);
        player.addCallback(playerListener);
    }

    /**
     * With no player attached this only clears the field; otherwise the player's output container
     * and callback are removed before it is forgotten.
     */
    public void unregisterPlayer() {
        if (player != null) {
            player.setVisualOutContainer(null);
            player.removeCallback(playerListener);
        }
        player = null;
    }

    public void hideCoverPanel() {
        cover.setVisibility(View.GONE);
        playIcon.setVisibility(View.GONE);
    }

    public void hideVideoPanel() {
        videoView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public void showVideo() {
        videoView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setShareIntent(Intent intent) {
        setShareIconAction(intent == null ? null : () -> startShareChooser(intent));
    }

    /**
     * Each tap subscribes to the Single again and opens the chooser on the main thread once an
     * intent arrives.
     */
    public void setShareIntentLoader(Single<? extends Intent> getIntent) {
        setShareIconAction(getIntent == null ? null : () -> getIntent.observeOn(AndroidSchedulers.mainThread()).subscribe((Intent x) -> startShareChooser(x)));
    }

    public void setDisplayCast(boolean displayCast) {
        // The media route button may not exist in the layout, hence the null check.
        View view = findViewById(R.id.media_route_button);
        if (view != null) {
            Ui.setDisplaying(view, displayCast);
        }
    }

    @SuppressWarnings("WeakerAccess")
    void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    @SuppressWarnings("WeakerAccess")
    void ensureTopPanelVisibility() {
        // The top panel is hidden only when the underlying local player is YouTube; with no player
        // it is shown.
        Ui.setDisplaying(topPanel, !isYouTube(player));
    }

    /**
     * A null action hides the icon and clears its click listener, so a stale share action cannot
     * fire.
     */
    private void setShareIconAction(Runnable runnable) {
        if (runnable != null) {
            shareIcon.setVisibility(View.VISIBLE);
            shareIcon.setOnClickListener(v -> runnable.run());
        } else {
            shareIcon.setVisibility(View.GONE);
            shareIcon.setOnClickListener(null);
        }
    }

    private void onPlayIconClick() {
        playIcon.setVisibility(GONE);
        // When the player reports a remote session, the cover stays up and the video panel is not
        // shown; with no player the local swap still happens.
        if (player == null || !player.isRemoteSessionEnabled()) {
            cover.setVisibility(GONE);
            showVideo();
        }
        if (onPlayIconClickListener != null) {
            onPlayIconClickListener.run();
        }
    }

    private void startShareChooser(Intent intent) {
        getContext().startActivity(Intent.createChooser(intent, "Share"));
    }

    @Deprecated // TODO: get rid or rethink
    private static boolean isYouTube(Player player) {
        return player != null && isYouTube(player.getUnderlyingLocalPlayer());
    }

    /**
     * Switchers are unwrapped recursively, so a switcher wrapping another switcher that wraps a
     * YouTube player still yields true.
     */
    private static boolean isYouTube(SbtPlayer player) {
        if (player instanceof SbtPlayerSwitcher) {
            return isYouTube(((SbtPlayerSwitcher) player).getPlayer());
        }
        return player instanceof SbtPlayerYoutube;
    }

    /**
     * Both callbacks end the loading display and recheck the top panel, since the underlying local
     * player can differ once playback starts.
     */
    class MyPlayerListener implements Player.Callback {
        @Override
        public void onStateUpdated(PlayerState state) {
            if (state == PlayerState.START_PLAYING || state == PlayerState.RESUMED) {
                hideProgress();
                ensureTopPanelVisibility();
            }
        }

        @Override
        public void onLoadingChanged(boolean loading) {
            if (!loading) {
                hideProgress();
                ensureTopPanelVisibility();
            }
        }
    }
}
