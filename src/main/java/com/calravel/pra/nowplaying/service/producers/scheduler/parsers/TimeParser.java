package com.calravel.pra.nowplaying.service.producers.scheduler.parsers;

import com.calravel.pra.common.DateTimeInterval;

/**
 * When a song plays, from the song's date and time fields; times are local to this device.
 */
public interface TimeParser {
  DateTimeInterval parseTimeInterval(String playDate, String startTime, String endTime);
}
