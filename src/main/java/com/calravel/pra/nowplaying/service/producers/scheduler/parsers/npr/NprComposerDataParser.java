/*
 * Reads NPR Composer JSON into at most one SongInfo. Every public Mappable SongInfo field is
 * copied from onNow.song under its mapping key (the annotation value, or else the field name), and
 * onNow.program.name fills programName; invalid JSON throws JSONException from the constructor.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.npr;

import com.annimon.stream.Stream;
import com.calravel.pra.nowplaying.service.SongInfo;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.Parser;
import com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper.Mappable;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * NPR Composer "now" data (JSON): onNow.song holds the song under the SongInfo mapping keys
 * (trackName, artistName, composerName, ..., itunesURL), onNow.program.name the program.
 */
public class NprComposerDataParser implements Parser<String> {

  @Override
  public Stream<SongInfo> parse(String doc) throws JSONException, IllegalAccessException {
    final JSONObject onNow = new JSONObject(doc).optJSONObject("onNow");
    if (onNow == null) {
      return Stream.empty();
    }
    final JSONObject song = onNow.optJSONObject("song");
    final JSONObject program = onNow.optJSONObject("program");
    // With neither a song nor a program there is nothing to show, so no SongInfo is produced.
    if (song == null && program == null) {
      return Stream.empty();
    }
    final SongInfo info = new SongInfo();
    if (song != null) {
      for (Field field : SongInfo.class.getFields()) {
        final Mappable mappable = field.getAnnotation(Mappable.class);
        if (mappable != null) {
          final String key = mappable.value().isEmpty() ? field.getName() : mappable.value();
          // Absent or JSON-null keys leave the field untouched; other values are stored as their
          // string form, without the trimming or blank-skipping that MetadataMap applies.
          if (song.has(key) && !song.isNull(key)) {
            field.set(info, song.optString(key));
          }
        }
      }
    }
    if (program != null && program.has("name")) {
      info.programName = program.optString("name");
    }
    return Stream.of(info);
  }
}
