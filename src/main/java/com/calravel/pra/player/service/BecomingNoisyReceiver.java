/*
 * Pauses the player when the noisy-audio broadcast arrives while registered and the player is
 * playing. The registered flag keeps repeated calls from registering twice or unregistering a
 * receiver that isn't registered; the platform rejects the latter with an exception.
 */
package com.calravel.pra.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.calravel.pra.player.Player;

/**
 * Pauses playback when the audio output becomes noisy (headphones unplugged). register() and
 * unregister() may be called any number of times.
 */
public class BecomingNoisyReceiver extends BroadcastReceiver {

    private final Context context;
    private final Player player;
    private boolean registered;

    public BecomingNoisyReceiver(Context context, Player player) {
        this.context = context;
        this.player = player;
    }

    public void register() {
        if (!registered) {
            final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // The RECEIVER_NOT_EXPORTED flag exists from API 33; older releases use the overload
            // without flags.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            // The flag is set only after registering succeeds, so a throwing registerReceiver
            // leaves it false.
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking isPlaying keeps an already paused player from being paused again.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && player.isPlaying()) {
            player.pause();
        }
    }
}
