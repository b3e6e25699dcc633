/*
 * Drives now-playing updates for one station by repeatedly loading song events and scheduling them
 * on an EventScheduler. start registers two listeners: ReloadEvents run load on the io scheduler,
 * and SongEvents run broadcast on the main thread. An immediate reload then starts the loop. Each
 * load schedules every song and then the next reload, after the last song or after a fixed delay
 * when the load is empty or fails, until stop disposes the scheduler.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler;

import android.util.Log;

import com.calravel.commons.func.Tuple2;
import com.calravel.pra.common.DateTimeInterval;
import com.calravel.pra.common.EventScheduler;
import com.calravel.pra.nowplaying.service.NpService;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.events.ReloadEvent;
import com.calravel.pra.nowplaying.service.events.SongEvent;
import com.calravel.pra.nowplaying.service.producers.NpEventProducer;
import com.calravel.rbm.data.Station;
import com.calravel.utils.PlaylistDatasource;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.TemporalAmount;

public class ScheduledEventProducer implements NpEventProducer {

  private static final Duration SNAPSHOT_RELOAD_DELAY = Duration.ofSeconds(15);
  private static final Duration DAILY_RELOAD_DELAY = Duration.ofMinutes(5);
  private static final String TAG = ScheduledEventProducer.class.getSimpleName();

  private final Station station;
  private final DataLoader dataLoader;
  private EventScheduler scheduler;

  public ScheduledEventProducer(Station station) {
    this.station = station;
    this.dataLoader = new DataLoader(station);
  }

  @Override
  public void start() {
    // Disposing the old scheduler first keeps a repeated start from leaving the previous listeners
    // and pending events active.
    if (scheduler != null) {
      scheduler.disposeAll();
    }

    scheduler = new EventScheduler();
    scheduler
        .listenFor(ReloadEvent.class, Schedulers.io(), this::load)
        .listenFor(SongEvent.class, AndroidSchedulers.mainThread(), this::broadcast);

    scheduler.schedule(ReloadEvent.empty());
  }

  @Override
  public void stop() {
    // Expects start to have run, since scheduler is only assigned there.
    scheduler.disposeAll();
  }

  private Disposable load(ReloadEvent event) {
    // Cached, so the two subscriptions below share one load.
    Observable<SongEvent> events = dataLoader.load().cache();
    Maybe<SongEvent> lastEvent = events.lastElement();

    // Songs are scheduled as they arrive. The last element, if any, triggers the reload after it,
    // and an empty result triggers the empty-response path. The Maybe's error callback is empty
    // because the same failure reaches scheduleReloadOnError through the first subscription.
    return new CompositeDisposable(
        events.subscribe(this::scheduleSong, this::scheduleReloadOnError),
        lastEvent.subscribe(
            this::scheduleReloadAfterLastSong,
            (e) -> { /* do nothing */ },
            this::scheduleReloadOnEmptyResponse)
    );
  }

  private void scheduleSong(SongEvent event) {
    scheduler.schedule(event);
  }

  private void scheduleReloadAfterLastSong(SongEvent event) {
    scheduler.schedule(SongEventProcessor.nosongAfter(event));
    scheduler.schedule(reloadAfter(event));
  }

  private void scheduleReloadOnError(Throwable e) {
    Log.w(TAG, "Error while loading data", e);
    scheduleReloadOnEmptyResponse();
  }

  private void scheduleReloadOnEmptyResponse() {
    Log.d(TAG, "No events");

    // Event without a song resets the previous song
    scheduler.schedule(new SongEvent.Builder()
                           .start(LocalDateTime.now())
                           .build());

    scheduler.schedule(ReloadEvent.atTime(LocalDateTime.now().plus(reloadDelay())));
  }

  private TemporalAmount reloadDelay() {
    return station.getDisplayLiveStreamFormat().isDaily()
        ? DAILY_RELOAD_DELAY
        : SNAPSHOT_RELOAD_DELAY;
  }

  private Disposable broadcast(SongEvent event) {
    // A DUMMY song counts as no song. With no song, null is added only when the playlist's last
    // update is at least THRESHOLD old; a more recent entry is left in place.
    SongInfo song = event.getValue()
        .filterNot(SongInfo.DUMMY::equals)
        .orElse(null);
    if (song == null) {
      PlaylistDatasource.getPlaylistLastUpdate(station.getId())
              .map(Tuple2::get1)
              .ifPresent(songTime -> {
                Duration diff = Duration.between(songTime, Instant.now());
                if (diff.compareTo(NpService.THRESHOLD.get()) >= 0) {
                  PlaylistDatasource.addSong(station.getId(), null);
                }
              });
    } else {
      PlaylistDatasource.addSong(station.getId(), song);
    }

    // The work is done synchronously, so there is nothing to dispose.
    return Disposables.empty();
  }

  private ReloadEvent reloadAfter(SongEvent event) {
    DateTimeInterval interval = event.getInterval();
    // An end of LocalDateTime.MAX, the Builder default, means the song has no set end, so the
    // reload comes one delay after its start. For example, a snapshot song starting at 12:00:00
    // reloads at 12:00:15, and a daily one at 12:05:00.
    return ReloadEvent.atTime(
        interval.getEnd() == LocalDateTime.MAX
        ? interval.getStart().plus(reloadDelay())
            : interval.getEnd());
  }
}
