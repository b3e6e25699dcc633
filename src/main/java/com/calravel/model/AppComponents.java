/*
 * Declares accessors for the app's shared services: data model, now-playing service, player,
 * metrics, PBS Passport manager and station cache, each marked non-null.
 */
package com.calravel.model;

import androidx.annotation.NonNull;

import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.pbs.passport.PbsPassportManager;
import com.calravel.pra.player.Player;
import com.calravel.service.StationsCacheService;

public interface AppComponents {

    @NonNull
    Model model();

    @NonNull
    NowPlayingService nowPlaying();

    @NonNull
    Player player();

    @NonNull
    MetricsModel metrics();

    @NonNull
    PbsPassportManager pbsCove();

    @NonNull
    StationsCacheService stationService();

}
