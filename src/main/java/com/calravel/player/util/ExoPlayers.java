/*
 * Adapts ExoPlayer players to the app: it maps ExoPlayer playback-state constants onto
 * SbtPlayer.PlaybackState and applies music/media audio attributes to players that expose an audio
 * component.
 */
package com.calravel.player.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.calravel.player.SbtPlayer;

public final class ExoPlayers {

    /**
     * Any value other than idle, buffering or ready maps to STATE_ENDED, including ExoPlayer's own
     * ended state.
     */
    public static SbtPlayer.PlaybackState convertState(int state) {
        if (state == Player.STATE_IDLE) {
            return SbtPlayer.PlaybackState.STATE_IDLE;
        } else if (state == Player.STATE_BUFFERING) {
            return SbtPlayer.PlaybackState.STATE_LOADING;
        } else if (state == Player.STATE_READY) {
            return SbtPlayer.PlaybackState.STATE_READY;
        }
        return SbtPlayer.PlaybackState.STATE_ENDED;
    }

    /**
     * Players that do not implement AudioComponent are left unchanged.
     */
    public static void setupMusicForMedia(final Player player) {
        if (player instanceof Player.AudioComponent) {
            setupMusicForMedia((Player.AudioComponent) player);
        }
    }

    private static void setupMusicForMedia(final Player.AudioComponent player) {
        final AudioAttributes attrs = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
        // Passing true asks ExoPlayer to manage audio focus itself for these attributes.
        player.setAudioAttributes(attrs, true);
    }
}
