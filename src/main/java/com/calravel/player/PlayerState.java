package com.calravel.player;

/**
 * Playback events reported to {@link SbtPlayer.PlayerListener#onStateUpdated(PlayerState)}.
 */
public enum PlayerState {
    START_PLAYING,
    RESUMED,
    PAUSED,
    STOPPED
}
