package com.calravel.fragments;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.component.PlayerControl;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Station;

/**
 * Keeps the player in step with the station shown on the live screen.
 */
public final class PlayerControlHelper {

    private PlayerControlHelper() {
    }

    /**
     * Hands the shown station to the player as its live station (a plain station selection, so the
     * context is not kept).
     */
    public static void updatePlayerState(Station station) {
        App.getAudioService().setLiveData(station, false);
    }

    /**
     * Starts the player's live station when autoplay is configured (R.bool.autoplayLiveStation),
     * nothing is playing yet and this station's audio was not started before.
     */
    public static void autoplayIfNeeded() {
        final Player player = App.getAudioService();
        final Station station = player.getStation();
        if (!Ctx.resBool(R.bool.autoplayLiveStation) || station == null || player.isStarted()
                || player.wasStationAudioStarted(station.getId())
                || !PlayerControl.isStationCanBeShown(station)) {
            return;
        }
        player.setStationAudioStarted(station.getId());
        player.playLive();
    }
}
