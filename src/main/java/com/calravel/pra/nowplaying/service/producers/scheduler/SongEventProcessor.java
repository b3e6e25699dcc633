package com.calravel.pra.nowplaying.service.producers.scheduler;

import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.events.SongEvent;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDateTime;

/**
 * Orders parsed song events for scheduling.
 */
final class SongEventProcessor {

  private SongEventProcessor() {
  }

  /**
   * Drops the events that have already ended.
   */
  static Stream<SongEvent> removeOld(Stream<SongEvent> events) {
    final LocalDateTime now = LocalDateTime.now();
    return events.filter(event -> event.getEndTime().isAfter(now));
  }

  /**
   * Sorts the events by start; an event overlapping the next one ends where the next starts.
   */
  static List<SongEvent> process(Stream<SongEvent> events) {
    final List<SongEvent> sorted = events
        .sortBy(SongEvent::getStartTime)
        .toList();
    final List<SongEvent> result = new ArrayList<>(sorted.size());
    for (int i = 0; i < sorted.size(); i++) {
      SongEvent event = sorted.get(i);
      if (i + 1 < sorted.size()) {
        final LocalDateTime nextStart = sorted.get(i + 1).getStartTime();
        if (event.getEndTime().isAfter(nextStart)) {
          event = event.withEndTime(nextStart);
        }
      }
      result.add(event);
    }
    return result;
  }

  /**
   * No song from the end of the given event on; an open-ended event has nothing after it, so the
   * result is already over.
   */
  static SongEvent nosongAfter(SongEvent event) {
    final LocalDateTime end = event.getEndTime();
    if (end.equals(LocalDateTime.MAX)) {
      return new SongEvent.Builder().start(LocalDateTime.MIN).end(LocalDateTime.MIN).build();
    }
    return new SongEvent.Builder().start(end).build();
  }
}
