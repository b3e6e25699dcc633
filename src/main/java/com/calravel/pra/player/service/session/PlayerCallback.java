/*
 * Translates Player callbacks into PlaybackStateCompat updates on the media session. lastState
 * holds the last state that was not loading so that the end of loading can restore it; state
 * updates, errors and completion all set it. Every published state comes from stateBuilder, which
 * advertises the same actions plus the custom rewind and fast-forward actions that SessionCallback
 * handles, with the current position. Preroll and live or on-demand switches publish nothing.
 */
package com.calravel.pra.player.service.session;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import com.calravel.R;
import com.calravel.player.PlayerState;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;

public class PlayerCallback implements Player.Callback {

	private final MediaSessionCompat session;
	private final Player player;
	/**
	 * Starts as STATE_NONE, so if loading ends before any state update, NONE is reported.
	 */
	private int lastState = PlaybackStateCompat.STATE_NONE;

	public PlayerCallback(MediaSessionCompat session, Player player) {
		this.session = session;
		this.player = player;
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		// Loading reports buffering; once loading ends the last reported state is restored.
		session.setPlaybackState(stateBuilder(isLoading ? PlaybackStateCompat.STATE_BUFFERING : lastState, position()).build());
	}

	@Override
	public void onStateUpdated(PlayerState playerState) {
		lastState = from(playerState);
		session.setPlaybackState(stateBuilder(lastState, position()).build());
	}

	@Override
	public void onPrerollStarted() {
		// n/a
	}

	@Override
	public void onError(Object error) {
		// lastState becomes ERROR, so a later end of loading republishes the error state, but
		// without this message.
		lastState = PlaybackStateCompat.STATE_ERROR;
		session.setPlaybackState(stateBuilder(PlaybackStateCompat.STATE_ERROR, position())
				.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.toString())
				.build());
	}

	@Override
	public void onCompletion() {
		lastState = PlaybackStateCompat.STATE_STOPPED;
		session.setPlaybackState(stateBuilder(PlaybackStateCompat.STATE_STOPPED, position()).build());
	}

	@Override
	public void onSwitchToLive(Station station) {
		// n/a
	}

	@Override
	public void onSwitchToOnDemand(Segment segment) {
		// n/a
	}

	private long position() {
		// In live mode the position is -1, which PlaybackStateCompat treats as an unknown
		// position.
		return player.isLiveMode() ? -1 : player.getPosition();
	}

	/**
	 * RESUMED and START_PLAYING both map to playing, and any PlayerState not listed maps to
	 * STATE_NONE.
	 */
	private static int from(PlayerState playerState) {
		switch (playerState) {
			case RESUMED:
			case START_PLAYING:
				return PlaybackStateCompat.STATE_PLAYING;
			case PAUSED:
				return PlaybackStateCompat.STATE_PAUSED;
			case STOPPED:
				return PlaybackStateCompat.STATE_STOPPED;
			default:
				return PlaybackStateCompat.STATE_NONE;
		}
	}

	@NonNull
    public static PlaybackStateCompat.Builder stateBuilder(int state, long position) {
        final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
				.addCustomAction(PlayerCallback.ACTION_REWIND,
						"Rewind",
						R.drawable.ic_action_rewind_new)
				.addCustomAction(PlayerCallback.ACTION_FF,
						"Fast Forward",
						R.drawable.ic_action_fast_forward_new)
				.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |          // Play|Pause
						PlaybackStateCompat.ACTION_PLAY |                    // Play
						PlaybackStateCompat.ACTION_REWIND |                  // Rewind
						PlaybackStateCompat.ACTION_FAST_FORWARD |            // Fast forward
						PlaybackStateCompat.ACTION_PAUSE |                   // Pause
						PlaybackStateCompat.ACTION_STOP |                    // Stop
						PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |      // Play from media id
						PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);        // Play from search
        // The playback speed is always 1.
        builder
                .setState(state, position, 1);
        return builder;
    }

	/**
	 * SessionCallback.onCustomAction matches on these strings, so renaming them must happen in
	 * both places.
	 */
	public static final String ACTION_REWIND = "action_rewind";
	public static final String ACTION_FF = "action_ff";
}
