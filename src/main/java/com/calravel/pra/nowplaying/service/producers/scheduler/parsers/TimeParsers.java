package com.calravel.pra.nowplaying.service.producers.scheduler.parsers;

import com.calravel.pra.common.DateTimeInterval;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeParseException;

public final class TimeParsers {

  private TimeParsers() {
  }

  /**
   * Snapshot data: the song plays from now for the given duration, whatever the data says.
   */
  public static TimeParser durationFromNow(Duration duration) {
    return (playDate, startTime, endTime) -> {
      final LocalDateTime now = LocalDateTime.now();
      return new DateTimeInterval(now, now.plus(duration));
    };
  }

  /**
   * Daily data: ISO-8601 start and end times. A time with an offset is taken as it is; a date-time
   * or a time of day (with the ISO playDate, else today) without one is in the station's time,
   * gmtOffset hours from UTC. A missing end leaves the song open-ended.
   */
  public static TimeParser iso8601(int gmtOffset) {
    final ZoneOffset stationOffset = ZoneOffset.ofHours(gmtOffset);
    return (playDate, startTime, endTime) -> new DateTimeInterval(
        toLocal(playDate, startTime, stationOffset, LocalDateTime.MIN),
        toLocal(playDate, endTime, stationOffset, LocalDateTime.MAX));
  }

  private static LocalDateTime toLocal(String playDate, String time, ZoneOffset stationOffset,
                                       LocalDateTime missing) {
    if (time == null || time.trim().isEmpty()) {
      return missing;
    }
    final String text = time.trim();
    OffsetDateTime dateTime;
    try {
      dateTime = OffsetDateTime.parse(text);
    } catch (DateTimeParseException e) {
      try {
        dateTime = LocalDateTime.parse(text).atOffset(stationOffset);
      } catch (DateTimeParseException e2) {
        final LocalDate date = playDate == null || playDate.trim().isEmpty()
            ? LocalDate.now(stationOffset)
            : LocalDate.parse(playDate.trim().length() > 10 ? playDate.trim().substring(0, 10) : playDate.trim());
        dateTime = LocalTime.parse(text).atDate(date).atOffset(stationOffset);
      }
    }
    return dateTime.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
  }
}
