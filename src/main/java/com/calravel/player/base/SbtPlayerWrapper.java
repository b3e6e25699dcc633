/*
 * Forwards each method it overrides to one replaceable delegate, so holders of the wrapper keep a
 * single reference while the implementation behind it changes. The delegate is changed only
 * through setPlayer, and every overridden method is a one-line pass-through with no state of its
 * own.
 */
package com.calravel.player.base;

import android.view.ViewGroup;

import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;

class SbtPlayerWrapper implements SbtPlayer {

    /**
     * Holds the current delegate; before any setPlayer call, every call reaches EMPTY.
     */
    private SbtPlayer player = EMPTY;

    public SbtPlayer getPlayer() {
        return player;
    }

    /**
     * Only replaces the reference: nothing is stopped on the old delegate, and listeners added
     * earlier through the wrapper stay registered on it, so callers must move them to the new
     * delegate themselves if needed.
     */
    public void setPlayer(SbtPlayer player) {
        this.player = player;
    }

    @Override
    public void prepare(SbtMediaSource mediaSource) {
        player.prepare(mediaSource);
    }

    @Override
    public SbtMediaSource getMediaSource() {
        return player.getMediaSource();
    }

    @Override
    public PlaybackState getPlaybackState() {
        return player.getPlaybackState();
    }

    @Override
    public boolean isPlayWhenReady() {
        return player.isPlayWhenReady();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void next() {
        player.next();
    }

    @Override
    public void prev() {
        player.prev();
    }

    @Override
    public void seekTo(long positionMillis) {
        player.seekTo(positionMillis);
    }

    @Override
    public long getPosition() {
        return player.getPosition();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public int getLoadingPercentage() {
        return player.getLoadingPercentage();
    }

    @Override
    public long getBufferDuration() {
        return player.getBufferDuration();
    }

    @Override
    public long getTimeToLive() {
        return player.getTimeToLive();
    }

    @Override
    public void addPlayerListener(PlayerListener listener) {
        // Registration goes to whichever delegate is current at call time; a later setPlayer does
        // not carry it over.
        player.addPlayerListener(listener);
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
        player.removePlayerListener(listener);
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener stMetaDataListener) {
        player.setIcyMetaDataListener(stMetaDataListener);
    }

    @Override
    public void setDataTransferListener(OnLowPlayingSpeedListener dataTransferListener) {
        player.setDataTransferListener(dataTransferListener);
    }

    @Override
    public void setUseController(boolean useController) {
        player.setUseController(useController);
    }

    @Override
    public void setVisualOutContainer(ViewGroup container) {
        player.setVisualOutContainer(container);
    }

}
