/*
 * Lets the wrapped player be swapped at run time while keeping its configuration. Each listener,
 * the icy metadata listener, the data-transfer listener and the video container are recorded here
 * before being passed on to the current player. switchPlayer can then stop the old player, strip
 * these from it, and apply the same set to the new one.
 */
package com.calravel.player.base;

import android.view.ViewGroup;

import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyReader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SbtPlayerSwitcher extends SbtPlayerWrapper {

    private IcyReader.OnMetadataListener icyMetadataListener;
    private OnLowPlayingSpeedListener dataTransferListener;
    private ViewGroup visualOutContainer;

    /**
     * CopyOnWriteArrayList lets the attach and detach loops iterate while listeners are added or
     * removed. Duplicates are kept, so adding one listener twice registers it twice.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    private SbtMediaSource mediaSource = SbtMediaSource.EMPTY;

    public void switchPlayer(SbtPlayer player) {
        // Release must run before setPlayer because it reaches the old player through getPlayer.
        // setup reapplies the stored settings but does not pass the stored media source to the new
        // player.
        releasePlayer();
        setPlayer(player);
        setup();
    }

    @Override
    public void prepare(SbtMediaSource mediaSource) {
        this.mediaSource = mediaSource;
        super.prepare(mediaSource);
    }

    @Override
    public SbtMediaSource getMediaSource() {
        return mediaSource;
    }

    @Override
    public void addPlayerListener(PlayerListener listener) {
        listeners.add(listener);
        super.addPlayerListener(listener);
    }

    @Override
    public void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
        super.removePlayerListener(listener);
    }

    @Override
    public void setIcyMetaDataListener(IcyReader.OnMetadataListener icyMetadataListener) {
        this.icyMetadataListener = icyMetadataListener;
        super.setIcyMetaDataListener(icyMetadataListener);
    }

    @Override
    public void setDataTransferListener(OnLowPlayingSpeedListener dataTransferListener) {
        this.dataTransferListener = dataTransferListener;
        super.setDataTransferListener(dataTransferListener);
    }

    @Override
    public void setVisualOutContainer(ViewGroup visualOutContainer) {
        this.visualOutContainer = visualOutContainer;
        super.setVisualOutContainer(visualOutContainer);
    }

    protected List<PlayerListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    protected void attachPlayerListeners() {
        SbtPlayer player = getPlayer();
        for(PlayerListener listener : listeners) {
            player.addPlayerListener(listener);
        }
    }

    protected void detachPlayerListeners() {
        SbtPlayer player = getPlayer();
        for(PlayerListener listener : listeners) {
            player.removePlayerListener(listener);
        }
    }

    /**
     * attachPlayerListeners registers every stored listener on the current player, not just the
     * ones added here.
     */
    protected void addPlayerListeners(List<PlayerListener> listeners) {
        this.listeners.addAll(listeners);
        attachPlayerListeners();
    }

    protected void clearPlayerListeners() {
        // Detaching comes first because it iterates the stored list; clearing first would leave
        // the listeners registered on the player.
        detachPlayerListeners();
        this.listeners.clear();
    }

    private void releasePlayer() {
        SbtPlayer player = getPlayer();
        player.stop();
        detachPlayerListeners();
        player.setIcyMetaDataListener(null);
        player.setDataTransferListener(null);
        player.setVisualOutContainer(null);
    }

    private void setup() {
        SbtPlayer player = getPlayer();
        attachPlayerListeners();
        player.setIcyMetaDataListener(icyMetadataListener);
        player.setDataTransferListener(dataTransferListener);
        player.setVisualOutContainer(visualOutContainer);
    }
}
