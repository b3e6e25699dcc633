/*
 * Wraps one SimpleExoPlayer, built in the constructor with adaptive track selection, as a video
 * player on top of SbtPlayerBase. When the base reports a source as prepared, onSourcePrepared
 * picks an HLS or extractor media source from the resolved URI, hands it to ExoPlayer and
 * configures the view. The doInternal hooks turn prepare, pause and resume into setPlayWhenReady
 * calls. Each added PlayerListener is wrapped in an ExoPlayer event listener that turns ExoPlayer
 * state changes into loading, state and completion callbacks, and the wrappers are kept in a map
 * so they can be removed. View attach and source preparation can happen in either order, and stop
 * releases the player.
 */
package com.calravel.player.local;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.util.ExoPlayers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Video player backed by one ExoPlayer instance that is created with the object, reused for every
 * source it prepares, and released by stop.
 */
class SbtPlayerExoVideo extends SbtPlayerBase {

    private static final String TAG = SbtPlayerExoVideo.class.getSimpleName();
    /**
     * Shared by the view, the listener wrappers and every playback call, and final, so after stop
     * releases it this object has no player to prepare another source with.
     */
    private final SimpleExoPlayer exo;
    /**
     * Kept so that a view created later gets the same setting when prepareVideoView runs.
     */
    private boolean useController = true;
    /**
     * Null until doInternalViewAttach runs; detach only unbinds the player and removes the view
     * from its parent, and keeps this reference.
     */
    private PlayerView playerView;
    /**
     * Keyed by the caller's listener so removePlayerListener can find the wrapper registered with
     * ExoPlayer; adding the same listener again overwrites the entry, so remove then finds only
     * the latest wrapper.
     */
    private final Map<SbtPlayer.PlayerListener, Player.EventListener> exoPlayerListeners = new HashMap<>();

    public SbtPlayerExoVideo() {
        this.exo = createExoPlayer(BaseApp.getInstance());
    }

    @Override
    public SbtPlayer.PlaybackState getPlaybackState() {
        // Reports loading while the media source is still preparing, whatever ExoPlayer's own
        // state is, because exo.prepare is only called from onSourcePrepared.
        return (getMediaSource().isPreparing() ?
          SbtPlayer.PlaybackState.STATE_LOADING :
          ExoPlayers.convertState(exo.getPlaybackState())
        );
    }

    @Override
    public long getBufferDuration() {
        // No buffer duration is tracked for this player, so zero is reported.
        return 0;
    }

    @Override
    public long getTimeToLive() {
        return 0;
    }

    @Override
    public void setUseController(boolean use) {
        this.useController = use;
        // The setting is stored even when there is no view yet, so prepareVideoView can apply it
        // later.
        if (playerView != null) {
            playerView.setUseController(use);
        }
    }

    @Override
    public void stop() {
        // The base stop runs first, then ExoPlayer is stopped and released.
        super.stop();
        exo.stop();
        exo.release();
    }

    /**
     * Single-source player: next and prev only call LangUtils.notImplemented.
     */
    @Override public void next() {LangUtils.notImplemented();}
    @Override public void prev() {LangUtils.notImplemented();}

    @Override public void seekTo(long positionMillis) {
        exo.seekTo(positionMillis);
    }

    @Override
    public long getPosition() {
        return exo.getCurrentPosition();
    }

    @Override public long getDuration() {
        long duration = exo.getDuration();
        // ExoPlayer reports C.TIME_UNSET while the duration is unknown, for example before a
        // source is ready, and that becomes -1.
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public int getLoadingPercentage() {
        // Buffered share of the media as a percentage from 0 to 100, as computed by ExoPlayer.
        return exo.getBufferedPercentage();
    }

    /**
     * Each wrapped ExoPlayer listener is kept per player listener, so it can be removed later.
     */
    @Override
    public void addPlayerListener(final SbtPlayer.PlayerListener listener) {
        // A null listener is ignored, so nothing is put in the map or registered with ExoPlayer.
        if (listener != null) {
            final Player.EventListener exoPlayerListener = new Player.EventListener() {

                // Each wrapper keeps its own previous state, starting at idle, and uses it only to
                // detect the move into ended.
                private int oldState = Player.STATE_IDLE;

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int exoState) {
                    // Buffering sets the loading flag and ready clears it.
                    if (exoState == Player.STATE_BUFFERING) {
                        listener.onLoadingChanged(true);
                    } else if (exoState == Player.STATE_READY) {
                        listener.onLoadingChanged(false);
                    }
                    // Ready with playWhenReady means playing, so true is passed to
                    // syncWithInternalPlayWhenReady before RESUMED is reported. Ready without it
                    // reports PAUSED. Idle, buffering and ended report neither.
                    if (exoState == Player.STATE_READY && playWhenReady) {
                        syncWithInternalPlayWhenReady(true);
                        listener.onStateUpdated(PlayerState.RESUMED);
                    } else if (exoState == Player.STATE_READY) {
                        listener.onStateUpdated(PlayerState.PAUSED);
                    }
                    // STOPPED and completion fire once per transition into ended, because repeated
                    // callbacks with the ended state keep oldState equal.
                    if (exoState != oldState && exoState == Player.STATE_ENDED) {
                        listener.onStateUpdated(PlayerState.STOPPED);
                        listener.onCompletion();
                    }
                    // Updated on every callback, so leaving ended and later reaching it again
                    // fires STOPPED and completion once more.
                    oldState = exoState;
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Playback errors are forwarded unchanged, as the ExoPlaybackException.
                    listener.onError(error);
                }
            };
            exoPlayerListeners.put(listener, exoPlayerListener);
            exo.addListener(exoPlayerListener);
        }
    }

    @Override
    public void removePlayerListener(SbtPlayer.PlayerListener listener) {
        // An unknown or already removed listener finds no wrapper, and ExoPlayer is left
        // untouched.
        Player.EventListener wrapper = exoPlayerListeners.remove(listener);
        if (wrapper != null) {
            exo.removeListener(wrapper);
        }
    }

    @Override protected void doInternalPlayerPrepare() {
        // Applies the base's play-when-ready flag, so preparing starts playback only if playback
        // was requested.
        exo.setPlayWhenReady(isPlayWhenReady());
    }

    @Override protected void doInternalPlayerPause() {
        exo.setPlayWhenReady(false);
    }

    @Override protected void doInternalPlayerResume() {
        exo.setPlayWhenReady(true);
    }

    /**
     * Each attach creates a new PlayerView. If the source is already prepared, prepareVideoView
     * sets markers and the controller now; otherwise onSourcePrepared does it later. Index 0 puts
     * the view beneath any existing children of rootView.
     */
    @Override protected void doInternalViewAttach(Context context, ViewGroup rootView) {
        playerView = new PlayerView(context);
        playerView.setPlayer(exo);
        prepareVideoView(getMediaSource());
        rootView.addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override protected void doInternalViewDetach(ViewGroup rootView) {
        // Nothing to undo if no view was ever attached.
        if (playerView == null) return;
        playerView.setPlayer(null);
        rootView.removeView(playerView);
    }

    @Override protected void onSourcePrepared() {
        SbtMediaSource source = getMediaSource();
        // Expects the resolved URI to be present when this hook runs.
        Uri uri = source.getResolvedUri().get();
        // A new bandwidth meter and data source factory are built for each source, using the
        // configured or default user agent.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        BaseApp app = BaseApp.getInstance();
        String userAgent = getUserAgent();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(app, userAgent, bandwidthMeter);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        BaseMediaSource mediaSource;
        // HLS gets an HlsMediaSource; every other type Util reports, DASH and SmoothStreaming
        // included, goes through the extractor-based source.
        switch (inferContentType(uri.toString())) {
            case C.TYPE_HLS: {
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, null, null);
                break;
            }
            default: {
                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
            }
        }
        // ExoPlayer gets the source before the view is configured, and the base's onSourcePrepared
        // runs last.
        exo.prepare(mediaSource);
        prepareVideoView(source);
        super.onSourcePrepared();
    }

    private void prepareVideoView(SbtMediaSource source) {
        if (playerView == null) {
            return;
        }
        // Markers come from the source, so they are applied only once it is prepared; both attach
        // and onSourcePrepared call this, and the work is done by whichever runs when both a view
        // and a prepared source exist.
        if (!source.isPrepared()) {
            return;
        }
        long[] cpSeconds = source.getAdGroupMarkers();
        // Every marker is flagged as played. Example: three markers give played = {true, true,
        // true}; a null marker array passes null for both arguments.
        boolean [] played = (cpSeconds == null ? null : trueArray(cpSeconds.length));
        playerView.setExtraAdGroupMarkers(cpSeconds, played);
        playerView.setUseController(useController);
    }

    /**
     * A non-empty configured user agent wins; otherwise ExoPlayer's Util builds one from the app
     * and the name SbtPlayer.
     */
    private static String getUserAgent() {
        String value = CONFIG.getUserAgent();
        return (LangUtils.isNotEmpty(value) ?
                value :
                Util.getUserAgent(BaseApp.getInstance(), "SbtPlayer"));
    }

    private static SimpleExoPlayer createExoPlayer(Context context) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // CaptioningManager needs KitKat or later, so older devices keep the default text track
        // preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CaptioningManager captioningManager = (CaptioningManager)
                    context.getSystemService(Context.CAPTIONING_SERVICE);
            if (captioningManager.isEnabled()) {
                // Prefer English captions when system captioning is enabled
                trackSelector.setParameters(trackSelector.getParameters()
                                                    .buildUpon()
                                                    .setPreferredTextLanguage("en")
                                                    .build());
            }
        }
        DefaultLoadControl loadControl = new DefaultLoadControl();
        return ExoPlayerFactory.newSimpleInstance(context, new DefaultRenderersFactory(context), trackSelector, loadControl);
    }


    /**
     * Tries the raw string first and then the parsed Uri, and HLS from either check wins.
     * Otherwise the Uri result is used when the string has a scheme and the raw-string result when
     * it has none. Example: a schemeless path ending in .m3u8 is already taken as HLS by the first
     * check.
     */
    private static int inferContentType(String uriString) {
        int type = Util.inferContentType(uriString);
        if (type == C.TYPE_HLS) {return type;}
        Uri uri = Uri.parse(uriString);
        int uriType = Util.inferContentType(uri);
        if (uriType == C.TYPE_HLS) {return uriType;}
        if (LangUtils.isNotEmpty(uri.getScheme())) {return uriType;}
        return type;
    }

    /**
     * Returns an array of the given length with every entry true; size zero gives an empty array.
     */
    private static boolean[] trueArray(int size) {
        boolean[] arr = new boolean[size];
        Arrays.fill(arr, true);
        return arr;
    }
}
