/*
 * Shared base that turns SbtPlayer calls into a few abstract hooks. It owns the current media
 * source, the play-when-ready flag, the video container and a main-thread listener set. prepare
 * hands the source to SbtMediaSource.prepare, and once that finishes it starts the internal player
 * only if play is wanted. setPlayWhenReady and setVisualOutContainer compare the old and new
 * values and call the prepare, resume, pause, attach or detach hooks. Events sent through the fire
 * methods reach listeners later, on the main thread.
 */
package com.calravel.player.base;

import android.content.Context;
import android.view.ViewGroup;

import com.calravel.player.PlayerState;
import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;

public abstract class SbtPlayerBase implements SbtPlayer {

    private static final String TAG = SbtPlayerBase.class.getSimpleName();

    private SbtMediaSource mediaSource = SbtMediaSource.EMPTY;
    private boolean playWhenReady;
    private ViewGroup visualOutContainer;
    private MainThreadListeners listeners = new MainThreadListeners();

    @Override
    public void prepare(SbtMediaSource mediaSource) {
        // The old source is cancelled first, so its queued callback into this player is dropped
        // before the new source is prepared.
        this.mediaSource.cancel();
        this.mediaSource = mediaSource;
        // This player is passed as a weakly held target. If the source is already prepared,
        // onSourcePrepared runs before this method returns; with SbtMediaSource.EMPTY it never
        // runs.
        mediaSource.prepare(this, SbtPlayerBase::onSourcePrepared);
    }

    @Override
    public SbtMediaSource getMediaSource() {
        return mediaSource;
    }

    @Override
    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if(this.playWhenReady == playWhenReady) {
            return;
        }

        // The flag is stored before the hooks run, so a hook that reads isPlayWhenReady sees the
        // new value. For true, IDLE prepares, READY resumes, and LOADING or ENDED only record the
        // flag; for false, only READY pauses.
        this.playWhenReady = playWhenReady;

        if(playWhenReady) {
            switch (getPlaybackState()) {
                case STATE_IDLE:
                    doInternalPlayerPrepare();
                    break;
                case STATE_READY:
                    doInternalPlayerResume();
                    break;
            }

        } else {
            switch (getPlaybackState()) {
                case STATE_READY:
                    doInternalPlayerPause();
                    break;
            }
        }
    }

    @Override
    public void next() {
    }

    @Override
    public void prev() {
    }

    /**
     * Only cancels source preparation and clears the flag; it calls no hook and fires no event.
     */
    @Override
    public void stop() {
        mediaSource.cancel();
        playWhenReady = false;
    }

    @Override
    public void addPlayerListener(SbtPlayer.PlayerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePlayerListener(SbtPlayer.PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setDataTransferListener(SbtPlayer.OnLowPlayingSpeedListener listener) {
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener icyMetadataListener) {
    }

    /**
     * Passing the current container returns early, so null to null does nothing. Example: A then B
     * detaches A and attaches B, and B then null only detaches B.
     */
    @Override
    public void setVisualOutContainer(ViewGroup container) {
        if(container == visualOutContainer) {
            return;
        }

        if(container == null) {
            doInternalViewDetach(visualOutContainer);

        } else if(visualOutContainer == null) {
            doInternalViewAttach(container.getContext(), container);

        } else {
            doInternalViewDetach(visualOutContainer);
            doInternalViewAttach(container.getContext(), container);
        }

        visualOutContainer = container;
    }

    @Override
    public void setUseController(boolean useController) {
    }

    /**
     * Lets a subclass mirror the internal player's flag without running the prepare, resume or
     * pause hooks that setPlayWhenReady would trigger.
     */
    protected final void syncWithInternalPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    protected final boolean isStarted() {
        return getPlaybackState() != PlaybackState.STATE_IDLE;
    }

    protected final boolean isLoading() {
        return getPlaybackState() == PlaybackState.STATE_LOADING;
    }

    protected final boolean isPlaying() {
        return getPlaybackState() == PlaybackState.STATE_READY && isPlayWhenReady();
    }

    protected final boolean isPaused() {
        return getPlaybackState() == PlaybackState.STATE_READY && !isPlayWhenReady();
    }

    protected void onSourcePrepared() {
        if(playWhenReady) {
            doInternalPlayerPrepare();
        }
    }

    protected void doInternalViewAttach(Context context, ViewGroup container) {
    }

    protected void doInternalViewDetach(ViewGroup container) {
    }

    protected abstract void doInternalPlayerPrepare();

    protected abstract void doInternalPlayerPause();

    protected abstract void doInternalPlayerResume();

    protected SbtPlayer.PlayerListener getListener() {
        return listeners;
    }

    /**
     * Posted to the main looper like the other events.
     */
    protected void fireOnStart() {
        listeners.onStart();
    }

    protected void fireOnPlay() {
        listeners.onStateUpdated(PlayerState.START_PLAYING);
    }

    protected void fireOnPause() {
        listeners.onStateUpdated(PlayerState.PAUSED);
    }

    protected void fireOnResume() {
        listeners.onStateUpdated(PlayerState.RESUMED);
    }

    protected void fireOnStop() {
        listeners.onStateUpdated(PlayerState.STOPPED);
    }

    protected void fireOnCompletion() {
        listeners.onCompletion();
    }

    protected void fireOnError(Object objectError) {
        listeners.onError(objectError);
    }
}
