/*
 * A remote player that never reports a connection and ignores connection callbacks and disconnect
 * requests; everything else is inherited from SbtPlayerEmpty.
 */
package com.calravel.player.remote;

import com.annimon.stream.function.IntConsumer;
import com.calravel.player.base.SbtPlayerEmpty;

final class SbtPlayerRemoteEmpty extends SbtPlayerEmpty implements SbtPlayerRemote {

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setOnConnected(Runnable runnable) {
    }

    @Override
    public void setOnDisconnected(IntConsumer consumer) {
    }

    @Override
    public void disconnect() {
    }
}
