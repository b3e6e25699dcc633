package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current song of a JSON snapshot: the item at the list path (the first one of an array), or
 * the document itself.
 */
public class SnapshotJsonMapper implements Parser<JSONObject> {

  private final MetadataMap map;

  public SnapshotJsonMapper(MetadataMap map) {
    this.map = map;
  }

  @Override
  public Stream<SongInfo> parse(JSONObject doc) {
    Object item = JsonPaths.resolve(doc, map.getListPath());
    if (item instanceof JSONArray) {
      item = ((JSONArray) item).opt(0);
    }
    if (item == null) {
      return Stream.empty();
    }
    final Object song = item;
    return Stream.ofNullable(map.toSong(path -> JsonPaths.string(song, path)));
  }
}
