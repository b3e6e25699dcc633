/*
 * Maps media session transport controls onto Player calls, and maps play-from-media-id and
 * play-from-search onto MediaUriDispatcher. Skip to next and previous reuse fast forward and
 * rewind, as do the two custom actions published by PlayerCallback. Prepare and play-from-URI
 * requests are accepted and ignored.
 */
package com.calravel.pra.player.service.session;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.service.dispatcher.MediaUriDispatcher;

public class SessionCallback extends MediaSessionCompat.Callback {
	private static final String TAG = "SessionCallback";

	private final Player player;
	private final MediaUriDispatcher uriResolver;

	public SessionCallback(Player player, MediaUriDispatcher uriResolver) {
		this.player = player;
		this.uriResolver = uriResolver;
	}

	@Override
	public void onPlay() {
		player.playOrResume();
	}

	@Override
	public void onPause() {
		player.pause();
	}

	@Override
	public void onStop() {
		player.stop();
	}

	@Override
	public void onSeekTo(long pos) {
		player.seekTo(pos);
	}

	@Override
	public void onFastForward() {
		// seekRelative takes milliseconds, so this jumps 30 000 ms, that is 30 s, forward, while
		// rewind jumps 10 s back.
		player.seekRelative(30 * 1000);
	}

	@Override
	public void onRewind() {
		player.seekRelative(-10 * 1000);
	}

	@Override
	public void onSkipToNext() {
		onFastForward();
	}

	@Override
	public void onSkipToPrevious() {
		onRewind();
	}

	@Override
	public void onCustomAction(@NonNull String action, @Nullable Bundle extras) {
		// Unknown custom actions match no case and are ignored.
		switch (action) {
			case PlayerCallback.ACTION_REWIND:
				onRewind();
				break;
			case PlayerCallback.ACTION_FF:
				onFastForward();
				break;
		}
	}

	@Override
	public void onPlayFromMediaId(String mediaId, Bundle extras) {
		// The dispatcher parses mediaId as a URI; if no route matches, the failure is only logged
		// and nothing plays.
		uriResolver.requestPlaybackForId(mediaId);
	}

	@Override
	public void onPlayFromSearch(String query, Bundle extras) {
		uriResolver.requestPlaybackForSearch(query);
	}

	@Override public void onPrepare() {}
	@Override public void onPrepareFromMediaId(String mediaId, Bundle extras) {}
	@Override public void onPrepareFromSearch(String query, Bundle extras) {}
	@Override public void onPlayFromUri(Uri uri, Bundle extras) {}
	@Override public void onPrepareFromUri(Uri uri, Bundle extras) {}

	@Override
	public String toString() {
		// The "@" entry shows the identity hash in hex so that separate instances can be told
		// apart in logs.
		return MoreObjects.toStringHelper(this)
				.add("@", Integer.toHexString(hashCode()))
				.add("player", player)
				.toString();
	}


}
