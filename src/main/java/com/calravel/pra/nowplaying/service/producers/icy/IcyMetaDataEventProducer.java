/*
 * Feeds now-playing data for one station from stream metadata and player state changes. The
 * constructor registers the object with the app's audio service as both a player callback and a
 * metadata listener, so it receives events from then on. Each metadata entry is handed to
 * IcyMetadataHelper with the station id. Playback transitions maintain the station playlist, and
 * the two state branches share the pendingTimer field.
 */
package com.calravel.pra.nowplaying.service.producers.icy;

import com.calravel.App;
import com.calravel.commons.func.Tuple2;
import com.calravel.player.PlayerState;
import com.calravel.player.stream.icy.IcyMetadata;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.pra.nowplaying.service.NpService;
import com.calravel.pra.nowplaying.service.producers.NpEventProducer;
import com.calravel.pra.player.IcyMetadataHelper;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.Station;
import com.calravel.utils.PlaylistDatasource;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Instant;

public class IcyMetaDataEventProducer implements NpEventProducer, IcyReader.OnMetadataListener, Player.Callback {

  private final com.calravel.rbm.data.Station station;
  private final Player audioService;
  private Disposable pendingTimer;

  public IcyMetaDataEventProducer(com.calravel.rbm.data.Station station) {
    this.station = station;
    this.audioService = App.getAudioService();
    audioService.addCallback(this);
    audioService.addIcyMetadataListener(this);
  }

  @Override
  public void onMetadata(IcyMetadata metadata) {
    for (Map.Entry<String, String> entry : metadata.data.entrySet()) {
      IcyMetadataHelper.searchSongInfo(entry.getKey(), entry.getValue(), station.getId());
    }
  }

  @Override
  public void onStateUpdated(PlayerState state) {

    final int stationId = station.getId();
    long thresholdInMillis = NpService.THRESHOLD.get().toMillis();

    // Playing or resuming cancels any pending null-song timer. It also clears the playlist when
    // its last update is older than the threshold: with a 10-minute threshold, an update 15
    // minutes ago clears it and one 5 minutes ago keeps it.
    if (state == PlayerState.START_PLAYING || state == PlayerState.RESUMED) {
      if (pendingTimer != null) {
        pendingTimer.dispose();
      }
      PlaylistDatasource.getPlaylistLastUpdate(stationId)
              .map(Tuple2::get1)
              .filter(instant -> instant.plusMillis(thresholdInMillis).isBefore(Instant.now()))
              .ifPresent($ -> PlaylistDatasource.getPlaylist(stationId).clear());
    } else if (state == PlayerState.STOPPED || state == PlayerState.PAUSED) {
      // Once the threshold passes after stop or pause, a null song is added, marking that nothing
      // is playing; a later play or resume disposes the pending timer.
      Completable.timer(thresholdInMillis, TimeUnit.MILLISECONDS)
              .subscribe(new CompletableObserver() {
                @Override
                public void onSubscribe(Disposable d) {
                  // A new stop or pause replaces the previous timer, so at most one null-song
                  // insertion is pending.
                  if (pendingTimer != null) {
                    pendingTimer.dispose();
                  }
                  pendingTimer = d;
                }

                @Override
                public void onComplete() {
                  PlaylistDatasource.addSong(stationId, null);
                }

                @Override
                public void onError(Throwable e) {
                }
              });
    }
  }

  @Override
  public void onSwitchToLive(Station newStation) {
    // For the same station the listener is removed and added again; for any other station it is
    // only detached.
    if (this.station.equals(newStation)) {
      audioService.removeIcyMetadataListener(this);
      audioService.addIcyMetadataListener(this);
    }else {
      audioService.removeIcyMetadataListener(this);
    }
  }
}
