/*
 * Player that ignores every command and answers every query with a fixed idle value, so it can be
 * held wherever an SbtPlayer is required.
 */
package com.calravel.player.base;

import android.view.ViewGroup;

import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;

public class SbtPlayerEmpty implements SbtPlayer {

    @Override
    public SbtMediaSource getMediaSource() {
        // Always EMPTY, because prepare below discards the source it is given.
        return SbtMediaSource.EMPTY;
    }

    @Override
    public PlaybackState getPlaybackState() {
        // Reports STATE_IDLE with play-when-ready false, which SbtPlayerBase's checks would treat
        // as not started.
        return PlaybackState.STATE_IDLE;
    }

    @Override
    public boolean isPlayWhenReady() {
        return false;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    @Override
    public void prev() {
    }

    @Override
    public void next() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void setDataTransferListener(OnLowPlayingSpeedListener dataTransferListener) {
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener icyMetadataListener) {
    }

    @Override
    public int getLoadingPercentage() {
        // Loading percentage, position, duration, buffer and time-to-live all report 0.
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public long getBufferDuration() {
        return 0;
    }

    @Override
    public long getTimeToLive() {
        return 0;
    }

    @Override
    public void setUseController(boolean useController) {
    }

    @Override
    public void setVisualOutContainer(ViewGroup container) {
    }

    /**
     * Listeners are not stored, so no event ever reaches them.
     */
    @Override
    public void addPlayerListener(PlayerListener listener) {
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
    }

    @Override
    public void prepare(SbtMediaSource mediaSource) {
    }
}
