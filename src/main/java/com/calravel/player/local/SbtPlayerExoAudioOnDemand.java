/*
 * Plays one on-demand source through a single ExoPlayer that is created in the constructor and
 * released in stop. Once the media source reports a resolved URI, doInternalPlayerPrepare builds
 * an HLS or extractor media source for it and starts playback, while pause and resume only flip
 * play-when-ready. ExoPlayer callbacks are compared with the last play-when-ready flag and
 * playback state seen, and each transition is turned into at most one base-class event: play,
 * pause, resume, stop or completion.
 */
package com.calravel.player.local;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.calravel.commons.lang.MathUtils;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.util.ExoPlayers;

/**
 * On-demand playback of a resolved URI through one ExoPlayer that lives until stop releases it;
 * SbtPlayerLocal makes a new player for each source it prepares.
 */
public class SbtPlayerExoAudioOnDemand extends SbtPlayerBase implements Player.EventListener {

    private static final String TAG = SbtPlayerExoAudioOnDemand.class.getSimpleName();

    private final Context mContext;
    private final ExoPlayer mExoPlayer;
    /**
     * The last values seen in onPlayerStateChanged, kept to detect what changed between callbacks.
     */
    private int mExoPlayerPlaybackState;
    private boolean mExoPlayerPlayWhenReady;


    public SbtPlayerExoAudioOnDemand(Context context) {
        mContext = context;

        // The listener and audio setup happen once here; later prepares do not rebuild the player.
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector(), new DefaultLoadControl());
        mExoPlayerPlaybackState = Player.STATE_IDLE;
        mExoPlayerPlayWhenReady = false;

        mExoPlayer.addListener(this);

        ExoPlayers.setupMusicForMedia(mExoPlayer);
    }

    @Override
    public SbtPlayer.PlaybackState getPlaybackState() {
        // While the source is still preparing, LOADING is reported regardless of ExoPlayer's own
        // state.
        if (getMediaSource().isPreparing()) {
            return SbtPlayer.PlaybackState.STATE_LOADING;
        }

        return ExoPlayers.convertState(mExoPlayer.getPlaybackState());
    }

    @Override
    public void prepare(SbtMediaSource mediaSource) {
        super.prepare(mediaSource);
    }

    @Override
    public void stop() {
        super.stop();

        mExoPlayer.setPlayWhenReady(false);
        mExoPlayer.stop();
        // Returning to 0 makes a stopped player report the beginning.
        mExoPlayer.seekTo(0);
        mExoPlayer.release();
    }

    @Override
    public void seekTo(long positionMillis) {
        Log.v(TAG, "seekTo() called with: " +
                "pos = [" + positionMillis + "]");
        // opt to check if position invalid - cut into limits
        long duration = mExoPlayer.getDuration();
        // Example: with a known duration of 180000, a request for 200000 passes the limits 0 and
        // 180000. With an unknown duration, the upper limit becomes the request itself, so the
        // limits are 0 and 200000.
        duration = duration == C.TIME_UNSET ? positionMillis : duration;
        mExoPlayer.seekTo(MathUtils.opt(positionMillis, 0, duration));
    }

    @Override
    public long getPosition() {
        return mExoPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        long duration = mExoPlayer.getDuration();
        // C.TIME_UNSET is mapped to -1, and getBufferDuration passes the same value on.
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public int getLoadingPercentage() {
        return mExoPlayer.getBufferedPercentage();
    }

    @Override
    public long getBufferDuration() {
        // Returns the full duration, or -1 when it is unknown, not the amount buffered.
        return getDuration();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The previous values are read before the fields are overwritten, so the overload compares
        // the old pair with the new one.
        boolean prevPlayWhenReady = mExoPlayerPlayWhenReady;
        int prevPlaybackState = mExoPlayerPlaybackState;

        mExoPlayerPlayWhenReady = playWhenReady;
        mExoPlayerPlaybackState = playbackState;

        onPlayerStateChanged(prevPlayWhenReady, playWhenReady, prevPlaybackState, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        fireOnError(error);
    }

    @Override
    protected void doInternalPlayerPrepare() {
        // Returns without building anything until the source reports itself prepared.
        if (!getMediaSource().isPrepared()) {
            return;
        }

        final DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext, CONFIG.getUserAgent(), null);
        final ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // inferContentType classifies by the URI text, for example treating a .m3u8 path as HLS;
        // everything else goes to the extractor source.
        getMediaSource().getResolvedUri()
                .map(uri -> Util.inferContentType(uri.toString()) == C.TYPE_HLS
                        ? new HlsMediaSource(uri, dataSourceFactory, null, null)
                        : new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null))
                .executeIfPresent(mediaSource -> {
                    mExoPlayer.prepare(mediaSource);
                    mExoPlayer.setPlayWhenReady(true);

                    // Play-when-ready was set just above, so onStart fires right after prepare,
                    // before ExoPlayer reports READY.
                    checkIfStarted();
                })
                .executeIfAbsent(() -> {

                });
    }

    @Override
    protected void doInternalPlayerPause() {
        // Only flips play-when-ready; the matching pause and resume events come from
        // onPlayerStateChanged.
        mExoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void doInternalPlayerResume() {
        mExoPlayer.setPlayWhenReady(true);
    }

    private void checkIfStarted() {
        if (mExoPlayer.getPlayWhenReady()) {
            fireOnStart();
        }
    }

    private void onPlayerStateChanged(boolean prevPlayWhenReady, boolean playWhenReady,
                                      int prevPlaybackState, int playbackState) {
        // A playback-state change takes priority over a play-when-ready change in the same
        // callback. Moving to READY fires play or pause depending on the flag, ENDED fires
        // completion, IDLE fires stop, and BUFFERING fires nothing.
        boolean playbackStateChanged = prevPlaybackState != playbackState;
        boolean playWhenReadyChanged = prevPlayWhenReady != playWhenReady;

        if (playbackStateChanged) {
            switch (playbackState) {
                case Player.STATE_ENDED:
                    Log.d(TAG, "onPlayerStateChanged(): playbackState Changed to STATE_ENDED");
                    fireOnCompletion();
                    break;

                case Player.STATE_IDLE:
                    Log.d(TAG, "onPlayerStateChanged(): playbackState Changed to STATE_IDLE");
                    fireOnStop();
                    break;

                case Player.STATE_READY:
                    Log.d(TAG, "onPlayerStateChanged(): playbackState Changed to STATE_READY");

                    if (playWhenReady) {
                        fireOnPlay();
                    } else {
                        fireOnPause();
                    }
                    break;

                case Player.STATE_BUFFERING:
                    Log.d(TAG, "onPlayerStateChanged(): playbackState Changed to STATE_BUFFERING");
                    break;
            }
        } else if (playWhenReadyChanged && playbackState == Player.STATE_READY) {
            // With the state unchanged, a flag toggle matters only while READY. Example: READY
            // with true, then READY with false, fires onPause; the same toggle while BUFFERING
            // fires no event.
            if (playWhenReady) {
                Log.d(TAG, "onPlayerStateChanged(): playWhenReady Changed to TRUE");
                fireOnResume();
            } else {
                Log.d(TAG, "onPlayerStateChanged(): playWhenReady Changed to FALSE");
                fireOnPause();
            }
        }
    }


    @Override
    public long getTimeToLive() {
        // No live edge is tracked here, so C.TIME_UNSET is returned.
        return C.TIME_UNSET;
    }
}
