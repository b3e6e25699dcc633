package com.calravel.player.remote;

import com.annimon.stream.function.IntConsumer;
import com.calravel.player.SbtPlayer;

/**
 * A player on another device (Cast), with its connection state.
 */
public interface SbtPlayerRemote extends SbtPlayer {

    /**
     * No-op remote player to use in place of null; never connected.
     */
    SbtPlayerRemote EMPTY = new SbtPlayerRemoteEmpty();

    boolean isConnected();

    void setOnConnected(Runnable onConnected);

    /**
     * The consumer gets the disconnect reason.
     */
    void setOnDisconnected(IntConsumer onDisconnected);

    void disconnect();
}
