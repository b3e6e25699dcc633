/*
 * Plays a live audio stream by letting LiveStreamReader fill a ring buffer sized by free heap,
 * then feeding ExoPlayer from that buffer through an input-stream data source instead of a network
 * URI. The reader is given a main-looper Handler, and handleMessage turns its message codes into
 * starting, releasing or stopping the player, recording timing, or reporting errors. Positions sit
 * on the reader's timeline as its total time minus mDistanceToLive, so seeking changes only that
 * distance and rebuilds the player, while pausing freezes the position in PositionCalculator.
 * prepare only stores the source; the reader starts listening in doInternalPlayerPrepare, and the
 * state becomes READY only when startPlayer runs.
 */
package com.calravel.player.local;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.lang.MathUtils;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.base.SbtPlayerBase;
import com.calravel.player.stream.InputStreamDataSource;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.player.stream.live.LiveStreamReader;
import com.calravel.player.util.ExoPlayers;

public class SbtPlayerExoAudioLive extends SbtPlayerBase implements Handler.Callback, Player.EventListener {
    /**
     * We dont need real uri, it's a dummy for exoplayer
     */
    private static final Uri FAKE_URI = Uri.parse("fake://uri");
    private static final String TAG = SbtPlayerExoAudioLive.class.getSimpleName();
    /**
     * Moves from IDLE to LOADING in doInternalPlayerPrepare, to READY in startPlayer, and back to
     * IDLE in stop; pause and resume check it but never change it.
     */
    private SbtPlayer.PlaybackState mState = SbtPlayer.PlaybackState.STATE_IDLE;
    /**
     * Is {@link Player} will begin to play when it has enough data
     **/
    private boolean mPlaying = false;
    private ExoPlayer mPlayer;
    private long mPlayerStartTime;
    /**
     * Milliseconds held back from the end of the timeline. Message 5 sets it together with
     * mDistanceToLive, and it is subtracted from both the reported duration and the buffer
     * duration.
     */
    private long mLiveEdgeSafeGap;
    /**
     * Milliseconds between the end of the reader's timeline and the play position, reset to zero
     * by stop. Example: a 120000 ms timeline with a distance of 30000 gives position 90000.
     */
    long mDistanceToLive;

    /**
     * Set when message 1 arrives; getLoadingPercentage measures from it.
     */
    private long bufferingStartTime;
    private SbtMediaSource source;


    @Override
    public SbtPlayer.PlaybackState getPlaybackState() {
        return mState;
    }

    @Override
    public void prepare(SbtMediaSource mediaSource) {
        // Only stores the source; nothing is opened until doInternalPlayerPrepare hands it to the
        // stream reader.
        this.source = mediaSource;
    }

    @Override
    public void stop() {
        // The player is released before the reader stops. removeCallbacksAndMessages(null) drops
        // all queued messages and also the delayed restart posted from onPlayerStateChanged, so
        // nothing starts playback again after stop.
        super.stop();
        mState = SbtPlayer.PlaybackState.STATE_IDLE;
        mPlaying = false;
        releasePlayer();
        mStreamReader.stop();

        mDistanceToLive = 0;
        mLiveEdgeSafeGap = 0;

        mHandler.removeCallbacksAndMessages(null);
        mPositionCalculator.reset();

        fireOnStop();
    }

    @Override
    public void seekTo(long position) {
        seekInternal(position);
    }

    @Override
    public long getPosition() {
        final long position = mPositionCalculator.getPosition();
        // A value of -1 from the calculator is reported as 0.
        return position == -1 ? 0 : position;
    }

    @Override
    public long getDuration() {
        // available buffer duration, reduced by the live edge safe gap
        final long duration = getTotalDurationEstimate();
        // Example: an estimate of 60000 ms with a 2000 ms safe gap reports 58000. The estimate
        // comes from the reader's approximated buffer time, not from the calculator's timeline
        // time that getBufferDuration uses.
        return duration == -1 ? 0 : duration - mLiveEdgeSafeGap;
    }

    @Override
    public int getLoadingPercentage() {
        final long nowTime = SystemClock.elapsedRealtime();

        // Grows with the time since the last message 1, measured against a fixed 2200, not with
        // the bytes actually buffered.
        return MathUtils.percentage(nowTime - bufferingStartTime, 2200);
    }

    @Override
    public long getBufferDuration() {
        final long duration = mPositionCalculator.getDuration();
        return duration == -1 ? 0 : duration - mLiveEdgeSafeGap;
    }

    @Override
    public long getTimeToLive() {
        // Example: a buffer duration of 118000 and a position of 90000 give 28000.
        return getBufferDuration() - getPosition();
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener onMetadataListener) {
        mStreamReader.setIcyMetadataListener(onMetadataListener);
    }

    @Override
    protected void doInternalPlayerPrepare() {
        if (mState != SbtPlayer.PlaybackState.STATE_IDLE) { // means that we already prepared earlier
            return;
        }
        // Any state other than IDLE returns early, so a second prepare without stop does not make
        // the reader listen twice. mPlaying is set here because seekInternal and the ended-stream
        // restart rebuild the player only while it is true.
        mStreamReader.listenTo(source);
        mState = SbtPlayer.PlaybackState.STATE_LOADING;
        mPlaying = true;
    }

    @Override
    protected void doInternalPlayerPause() {
        // Only a READY, playing player can pause; every other case returns without firing onPause.
        if (mState != SbtPlayer.PlaybackState.STATE_READY || !mPlaying) {
            return;
        }
        mPlaying = false;
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }


        // Captures the current timeline position before anything else, so getPosition stays frozen
        // while paused.
        mPositionCalculator.enterPauseMode();

        // The trigger count is the ring buffer size minus the byte offset that the timeline
        // calculator returns for the current distance to live; resume disarms it with
        // resetTriggerOnBytesCount.
        final long offsetForShiftToLive = mStreamReader.getTimelineCalculator().calcOffsetForShift(mDistanceToLive);
        final int bytesToLive = (int) (mRingBufferSize - offsetForShiftToLive);

        mStreamReader.enableTriggerOnBytesCount(bytesToLive);

        fireOnPause();
    }

    @Override
    protected void doInternalPlayerResume() {
        if (mState != SbtPlayer.PlaybackState.STATE_READY || mPlaying) {
            return;
        }
        mPlaying = true;
        // mPlaying is set first because seekInternal restarts the player only when it is true. The
        // seek also runs before exitPauseMode, so getPosition still returns the held pause
        // position, possibly slid down, rather than the position derived from the live timeline.
        seekInternal(mPositionCalculator.getPosition());

        mPositionCalculator.exitPauseMode();

        mStreamReader.resetTriggerOnBytesCount();

        fireOnResume();
    }

    /**
     * Derives the play position from the reader's timeline and mDistanceToLive. While paused, it
     * holds a separate position and returns that instead.
     */
    class PositionCalculator {

        private boolean mPauseMode;
        private long mPauseUpdateTime;
        private long mPausePosition;

        public void reset() {
            mPauseMode = false;
            mPauseUpdateTime = 0;
            mPausePosition = 0;
        }

        public void enterPauseMode() {
            mPauseMode = true;
            mPauseUpdateTime = 0; // Just to make sure it will be default
            mPausePosition = actualPosition();
        }

        public void exitPauseMode() {
            mPauseMode = false;
        }

        /**
         * Example: the position is held at 60000, then 3000 ms pass between two calls, so the next
         * value is 57000. If more time passes than remains, it stops at 0.
         */
        private long decreasePausePosition() {
            if (mPausePosition > 0) {
                final long elapsed = elapsedInPauseTime();
                mPausePosition = elapsed <= mPausePosition ? mPausePosition - elapsed : 0;
            }
            return mPausePosition > 0 ? mPausePosition : 0;
        }

        private long elapsedInPauseTime() {
            final long curTimeMillis = SystemClock.elapsedRealtime();
            // A zero update time means the first call after enterPauseMode or reset only starts
            // the clock and subtracts nothing.
            final long elapsed = mPauseUpdateTime == 0 ? 0 : curTimeMillis - mPauseUpdateTime;
            mPauseUpdateTime = curTimeMillis;
            return elapsed;
        }

        public long getDuration() {
            return mStreamReader.getTimelineCalculator().getTimelineTime();
        }

        public long getPosition() {
            return mPauseMode ? pausePosition() : actualPosition();
        }

        private long actualPosition() {
            return getDuration() - mDistanceToLive;
        }

        private long pausePosition() {
            // The held position only slides while the reader reports its buffer filled; until then
            // it stays where the pause froze it.
            return mStreamReader.isBufferFilled() ? decreasePausePosition() : mPausePosition;
        }

        public long calcDistanceToLive(long seekBapPosition) {
            // Example: a timeline of 120000 and a seek target of 90000 give a distance of 30000.
            // As the timeline grows to 150000, the actual position moves to 120000 with that
            // distance kept.
            final long duration = getDuration();
            return (duration - seekBapPosition);
        }
    }

    private final PositionCalculator mPositionCalculator = new PositionCalculator();

    /**
     * Runs on the main looper, and each case acts on one message code. Every path returns false,
     * so the Handler's own handleMessage is still called afterwards.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 5: {
                // Example: 10000 ms recorded with the player started 3000 ms ago gives 7000. With
                // 4000 recorded and 3000 elapsed, the result is 1000, which is raised to the 2000
                // minimum. The result becomes both the distance to live and the safe gap.
                final long timeInPlayer = SystemClock.elapsedRealtime() - mPlayerStartTime;
                final long fullServerRecordedTime = mStreamReader.getTimelineCalculator().getTimelineTime();

                mDistanceToLive = mLiveEdgeSafeGap = Math.max(fullServerRecordedTime - timeInPlayer, 2000);
            }
            break;
            case 2:
                // Starts from the reader's from-beginning stream rather than at the distance to
                // live.
                startPlayer(false);
                break;
            case 3: {
                // A paused player is stopped fully; otherwise only the ExoPlayer is dropped and
                // the reader keeps running.
                if (isPaused()) {
                    stop(); // full release
                } else {
                    releasePlayer(); // temp release
                }
            }
            break;

            case 4:
                fireOnError(msg.obj);
                // The error is reported before stop, so listeners see it ahead of the stop event.
                stop();
                break;

            case 6:
                // Ignored unless the state is READY and playback is paused.
                if (mState == SbtPlayer.PlaybackState.STATE_READY && !mPlaying) {
                    stop(); // when paused
                }
                break;
            case 1:
                bufferingStartTime = SystemClock.elapsedRealtime();
                getListener().onLoadingChanged(true);
                break;
        }
        return false;
    }


    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("TRACK_PLAYER_START", "player loading smth:" + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // onPlay fires each time ExoPlayer reports READY with play-when-ready set, which includes
        // every player rebuilt by a seek.
        if (playbackState == Player.STATE_READY && playWhenReady) {
            Log.d("TRACK_PLAYER_START", "player actually played");

            fireOnPlay();
        } else if (playbackState == Player.STATE_ENDED && mStreamReader.isRunning()) {
            // When ExoPlayer ends while the reader still runs, a rebuild from the distance to live
            // is scheduled after 2500 ms. mPlaying is checked when the rebuild runs, so pausing in
            // between skips it, and stop removes it outright.
            mHandler.postDelayed(() -> {
                if (mPlaying) {
                    startPlayer(true);
                }
            }, 2500);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        fireOnError(error);
    }

    /**
     * Ring buffer size in bytes: a segment count chosen by available heap, times {@link LiveStreamReader#PACKET_SIZE}
     */
    private final int mRingBufferSize = calcRingBufferSize();

    /**
     * Example: a 192 MB maximum heap with 40 MB in use leaves 152 MB, which falls in the band up
     * to 258 and gives 1024 segments. The bands are: below 10 MB gives 126, up to 64 gives 256, up
     * to 128 gives 512, up to 258 gives 1024, and above that gives 2048.
     */
    private static int calcRingBufferSize() {
        final Runtime runtime = Runtime.getRuntime();

        // Used memory is the allocated heap minus its free part. Availability is measured against
        // maxMemory, the heap ceiling, not against the current allocation.
        final long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
        final long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

        Log.v(TAG, "availHeapSizeInMB:" + availHeapSizeInMB);

        int ringBufferSegments;
        if (availHeapSizeInMB < 10) {
            ringBufferSegments = 126;
        } else if (availHeapSizeInMB <= 64) {
            ringBufferSegments = 256;
        } else if (availHeapSizeInMB <= 128) {
            ringBufferSegments = 512;
        } else if (availHeapSizeInMB <= 258) {
            ringBufferSegments = 1024;
        } else {
            ringBufferSegments = 2048;
        }

        final int ringBufferSize = LiveStreamReader.PACKET_SIZE * ringBufferSegments;
        Log.v(TAG, "ringBufferSegments:" + ringBufferSegments + "; ringBufferSize = "
                + ringBufferSize / (1024 * 1024) + "MB");
        return ringBufferSize;
    }

    final private Context mContext = BaseApp.getInstance();
    /**
     * Messages are delivered on the main thread, with this class as the callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);
    /**
     * Field initializers run in textual order, so mRingBufferSize and mHandler are already set
     * when the reader is built here. Moving this line above them would pass 0 and null.
     */
    final LiveStreamReader mStreamReader = new LiveStreamReader(mHandler, mRingBufferSize);

    private void startPlayer(boolean seeking) {
        // Any previous ExoPlayer is released first, so at most one instance exists at a time.
        releasePlayer();

        // The load control keeps between 15000 and 50000 ms buffered, needs 0 ms of data to start,
        // and needs 5000 ms after a rebuffer.
        mPlayer = ExoPlayerFactory.newSimpleInstance(
                mContext,
                new DefaultRenderersFactory(mContext),
                new DefaultTrackSelector(),
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(15000, 50000, 0, 5000)
                        .createDefaultLoadControl());


        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // Each createDataSource call opens a fresh stream from the reader: positioned by
                // mDistanceToLive when seeking, and otherwise the reader's from-beginning stream.
                InputStreamDataSource dataSourceFromLivePlayer =
                        new InputStreamDataSource(
                                seeking ?
                                        mStreamReader.getInputStream(mDistanceToLive)
                                        : mStreamReader.getInputStreamFromBeginning());
                return dataSourceFromLivePlayer;
            }
        };

        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(FAKE_URI);
        mPlayer.prepare(mediaSource);
        mPlayer.setPlayWhenReady(true);
        mPlayer.addListener(this);


        ExoPlayers.setupMusicForMedia(mPlayer);
        mState = SbtPlayer.PlaybackState.STATE_READY;
        // This start time feeds message 5, which measures how long the current player has run.
        mPlayerStartTime = SystemClock.elapsedRealtime();

        Log.d("TRACK_PLAYER_START", "player created and launched");

    }


    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.removeListener(this);
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * @param seekBapPosition position on the live timeline to seek to
     */
    private void seekInternal(final long seekBapPosition) {

        // The new distance is computed from the timeline length at this moment, before the player
        // is released.
        mDistanceToLive = mPositionCalculator.calcDistanceToLive(seekBapPosition);


        Log.d(TAG, "seekImpl() called with: "
                + "seekBapPosition = [" + seekBapPosition + "]"
                + ", distanceToLive = [" + mDistanceToLive + "]");

        releasePlayer();

        // While paused, only the distance (and the held position) is stored; resume later starts
        // the player from it.
        if (mPositionCalculator.mPauseMode) {
            // The held position is overwritten, so getPosition reports the target at once while
            // paused.
            mPositionCalculator.mPausePosition = seekBapPosition;
        }
        // Only a READY, playing player is rebuilt here. When paused, resume calls seekInternal
        // again and the rebuild happens then.
        if (mState == SbtPlayer.PlaybackState.STATE_READY && mPlaying == true) {
            startPlayer(true);
        }
    }


    /**
     * Approximated duration of the data held in the stream reader's ring buffer.
     *
     * @return
     */
    private long getTotalDurationEstimate() {
        return mStreamReader.getTimelineCalculator().getApproximatedBufferTime();
    }

}
