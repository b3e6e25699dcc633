/*
 * Forwards every player event, and every listener add or remove, to a composite listener by
 * posting to the main looper. Delivery and list changes therefore happen on the main thread in
 * posting order, and they are deferred even when the caller is already on the main thread.
 */
package com.calravel.player.base;

import android.os.Handler;
import android.os.Looper;

import com.calravel.player.PlayerState;
import com.calravel.player.SbtPlayer;

public class MainThreadListeners implements SbtPlayer.PlayerListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CompositePlayerListener playerListener = new CompositePlayerListener();

    @Override
    public void onStart() {
        handler.post(() -> playerListener.onStart());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        handler.post(() -> playerListener.onLoadingChanged(isLoading));
    }

    @Override
    public void onStateUpdated(PlayerState state) {
        handler.post(() -> playerListener.onStateUpdated(state));
    }

    @Override
    public void onError(Object objectError) {
        handler.post(() -> playerListener.onError(objectError));
    }

    @Override
    public void onCompletion() {
        handler.post(() -> playerListener.onCompletion());
    }

    void add(SbtPlayer.PlayerListener listener) {
        handler.post(() -> playerListener.add(listener));
    }

    /**
     * Removal is queued as well, so events posted before it still reach the listener: onError
     * followed by remove delivers onError to it.
     */
    void remove(SbtPlayer.PlayerListener listener) {
        handler.post(() -> playerListener.remove(listener));
    }
}
