/*
 * Passes each player event on to every listener in the inherited list, in iteration order, so
 * several listeners act as one.
 */
package com.calravel.player.base;

import com.calravel.commons.lang.ListContainter;
import com.calravel.player.PlayerState;
import com.calravel.player.SbtPlayer;

public class CompositePlayerListener extends ListContainter<SbtPlayer.PlayerListener> implements SbtPlayer.PlayerListener {

    /**
     * If a listener throws, the exception escapes and the listeners after it miss that event; the
     * same holds for every method here.
     */
    @Override
    public void onStart() {
        for(SbtPlayer.PlayerListener l : list) {
            l.onStart();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        for(SbtPlayer.PlayerListener l : list) {
            l.onLoadingChanged(isLoading);
        }
    }

    @Override
    public void onStateUpdated(PlayerState state) {
        for(SbtPlayer.PlayerListener l : list) {
            l.onStateUpdated(state);
        }
    }

    @Override
    public void onError(Object objectError) {
        for(SbtPlayer.PlayerListener l : list) {
            l.onError(objectError);
        }
    }

    @Override
    public void onCompletion() {
        for(SbtPlayer.PlayerListener l : list) {
            l.onCompletion();
        }
    }
}
