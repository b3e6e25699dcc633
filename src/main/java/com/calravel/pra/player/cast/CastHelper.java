/*
 * Static entry points for the app's Cast settings and state. The checks delegate to the player
 * library's class of the same simple name, which is why those calls are fully qualified.
 */
package com.calravel.pra.player.cast;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastSession;
import com.calravel.commons.android.app.BaseApp;

/**
 * App-level Cast settings and state.
 */
public final class CastHelper {

    private CastHelper() {
    }

    /**
     * Receiver application id: the default media receiver.
     */
    public static String appId() {
        return CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
    }

    public static boolean isEnabled() {
        return com.calravel.player.remote.cast.CastHelper.isCastOk();
    }

    public static boolean isCastConnected() {
        // Optional.map yields empty when a step returns null, so a missing Cast context or current
        // session both end as false.
        return com.calravel.player.remote.cast.CastHelper.getCastContext(BaseApp.getInstance())
                .map(context -> context.getSessionManager().getCurrentCastSession())
                .map(CastSession::isConnected)
                .orElse(false);
    }
}
