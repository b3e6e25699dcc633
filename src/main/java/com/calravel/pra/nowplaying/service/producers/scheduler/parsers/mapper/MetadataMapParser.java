package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a station's display-live-stream-mapping: a JSON object whose "list" is the path of the
 * song items and whose other keys are SongInfo mapping keys with their paths, e.g.
 * {"list": "//song", "trackName": "title", "artistName": "artist", "startTime": "@start"}.
 */
public final class MetadataMapParser {

  public static final String LIST_KEY = "list";

  private MetadataMapParser() {
  }

  public static MetadataMap parse(String mapping) throws JSONException {
    final JSONObject json = new JSONObject(mapping);
    final Map<String, String> fields = new LinkedHashMap<>();
    final Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      if (!LIST_KEY.equals(key)) {
        fields.put(key, json.getString(key));
      }
    }
    return new MetadataMap(json.optString(LIST_KEY, ""), fields);
  }
}
