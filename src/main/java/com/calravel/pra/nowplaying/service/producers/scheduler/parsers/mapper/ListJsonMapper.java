/*
 * Turns a JSON day list into songs. parseObjectOrArray reads the raw text into a root value. parse
 * resolves the station's list path against that root and maps each array element through
 * MetadataMap.toSong with a JsonPaths reader, keeping only elements that yield a song.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.Parser;

import org.json.JSONArray;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of a JSON day list: the array at the list path (or the root array).
 */
public class ListJsonMapper implements Parser<Object> {

  private final MetadataMap map;

  public ListJsonMapper(MetadataMap map) {
    this.map = map;
  }

  /**
   * The document's root, a JSONObject or a JSONArray.
   */
  public static Exceptional<Object> parseObjectOrArray(String json) {
    // Exceptional holds any tokenizer failure instead of throwing it, so the caller decides what
    // bad JSON means.
    return Exceptional.of(() -> new JSONTokener(json).nextValue());
  }

  @Override
  public Stream<SongInfo> parse(Object doc) {
    final Object items = JsonPaths.resolve(doc, map.getListPath());
    // A missing path or a value that isn't an array gives no songs, not an error.
    if (!(items instanceof JSONArray)) {
      return Stream.empty();
    }
    final JSONArray array = (JSONArray) items;
    final List<SongInfo> songs = new ArrayList<>(array.length());
    for (int i = 0; i < array.length(); i++) {
      final Object item = array.opt(i);
      final SongInfo song = map.toSong(path -> JsonPaths.string(item, path));
      if (song != null) {
        songs.add(song);
      }
    }
    return Stream.of(songs);
  }
}
