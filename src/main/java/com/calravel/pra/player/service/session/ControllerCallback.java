/*
 * Listens to the media controller and rebuilds the notification from the session token on every
 * playback-state or metadata change. It keeps the becoming-noisy receiver registered while the
 * state is playing or buffering, and unregisters it in every other state, such as paused, stopped
 * or error.
 */
package com.calravel.pra.player.service.session;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calravel.pra.player.service.BecomingNoisyReceiver;
import com.calravel.pra.player.service.PmaMediaNotificationManager;

public class ControllerCallback extends MediaControllerCompat.Callback {

    private final PmaMediaNotificationManager notificationManager;
    private final MediaSessionCompat.Token token;
    private final BecomingNoisyReceiver becomingNoisyReceiver;

    public ControllerCallback(PmaMediaNotificationManager notificationManager, MediaSessionCompat.Token token,
                              BecomingNoisyReceiver becomingNoisyReceiver) {
        this.notificationManager = notificationManager;
        this.token = token;
        this.becomingNoisyReceiver = becomingNoisyReceiver;
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        notificationManager.buildAndNotify(token);
        // Buffering counts as active playback, so the receiver stays registered while the stream
        // reloads.
        int st = state.getState();
        if (st == PlaybackStateCompat.STATE_PLAYING || st == PlaybackStateCompat.STATE_BUFFERING)
            becomingNoisyReceiver.register();
        else
            becomingNoisyReceiver.unregister();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        notificationManager.buildAndNotify(token);
    }
}
