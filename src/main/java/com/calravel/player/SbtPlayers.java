/*
 * Factory for players: create always builds a new local player, and castOrEmpty wraps the app's
 * cast context in a remote cast player or falls back to SbtPlayerRemote.EMPTY.
 */
package com.calravel.player;

import com.calravel.commons.android.app.BaseApp;
import com.calravel.player.local.SbtPlayerLocal;
import com.calravel.player.remote.SbtPlayerRemote;
import com.calravel.player.remote.cast.CastHelper;
import com.calravel.player.remote.cast.SbtPlayerRemoteCast;

public final class SbtPlayers {

    private SbtPlayers() {
    }

    public static SbtPlayerLocal create() {
        return new SbtPlayerLocal();
    }

    public static SbtPlayerRemote castOrEmpty() {
        // The cast step widens the element type to SbtPlayerRemote so that orElse can return
        // EMPTY.
        return CastHelper.getCastContext(BaseApp.getInstance())
                .map(SbtPlayerRemoteCast::new)
                .map(SbtPlayerRemote.class::cast)
                .orElse(SbtPlayerRemote.EMPTY);
    }
}
