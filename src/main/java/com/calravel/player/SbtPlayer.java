/*
 * Defines the common player contract: preparing a source, playing and pausing through
 * setPlayWhenReady, position and buffer queries, track navigation, a view container for video
 * output, and listener registration. It also exposes a shared mutable configuration and a no-op
 * player constant.
 */
package com.calravel.player;

import android.view.ViewGroup;

import com.calravel.player.base.SbtPlayerEmpty;
import com.calravel.player.stream.icy.IcyReader;

public interface SbtPlayer {

    /**
     * A single shared instance with plain unsynchronized fields; the package-private Config
     * constructor leaves code outside this package with only this instance.
     */
    Config CONFIG = new Config();
    SbtPlayer EMPTY = new SbtPlayerEmpty();

    static class Config {
        private String youtubeDevKey;
        private String userAgent;
        public boolean useCastRemoteFlag = false;

        Config() {
        }

        public String getYoutubeDevKey() {
            return youtubeDevKey;
        }

        public void setYoutubeDevKey(String youtubeDevKey) {
            this.youtubeDevKey = youtubeDevKey;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public void setUserAgent(String userAgent) {
            this.userAgent = userAgent;
        }
    }

    /**
     * SbtPlayerBase uses these states to decide whether setPlayWhenReady prepares, resumes or
     * pauses.
     */
    enum PlaybackState {STATE_IDLE, STATE_LOADING, STATE_READY, STATE_ENDED}

    SbtMediaSource getMediaSource();

    PlaybackState getPlaybackState();

    boolean isPlayWhenReady();

    void setDataTransferListener(OnLowPlayingSpeedListener dataTransferListener);

    void setIcyMetaDataListener(IcyReader.OnMetadataListener icyMetadataListener);

    int getLoadingPercentage();

    long getPosition();

    void seekTo(long position);

    long getDuration();

    long getBufferDuration();

    long getTimeToLive();

    void setUseController(boolean useController);

    void setVisualOutContainer(ViewGroup outContainer);

    void addPlayerListener(PlayerListener listener);

    void removePlayerListener(PlayerListener listener);

    void prepare(SbtMediaSource mediaSource);

    void setPlayWhenReady(boolean playWhenReady);

    void prev();

    void next();

    void stop();

    interface OnLowPlayingSpeedListener {
        void onLowPlayingSpeed();
    }

    interface PlayerListener {

        /**
         * Only onStart has a default, so every implementer must still handle the other four
         * events.
         */
        default void onStart() {
            // Let's do nothing by default
        }

        void onLoadingChanged(boolean isLoading);

        void onStateUpdated(PlayerState state);

        void onError(Object objectError);

        void onCompletion();
    }
}
