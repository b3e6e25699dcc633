// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.Player, with only the members this project calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioAttributes;

/**
 * Player states keep the library's values 1 to 4; listener callbacks default to doing nothing.
 */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    interface AudioComponent {
        void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
