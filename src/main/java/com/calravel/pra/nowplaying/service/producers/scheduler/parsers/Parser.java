package com.calravel.pra.nowplaying.service.producers.scheduler.parsers;

import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.SongInfo;

/**
 * Reads the songs out of a parsed now-playing document.
 */
public interface Parser<T> {
  Stream<SongInfo> parse(T doc) throws Exception;
}
