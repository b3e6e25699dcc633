package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import com.annimon.stream.function.Function;
import com.calravel.pra.nowplaying.service.SongInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A station's metadata mapping: where the song items are in the document (list path) and, per
 * {@link Mappable} SongInfo key, where its value is inside an item. Paths are XPath for XML and
 * dotted names (numbers index arrays) for JSON.
 */
public class MetadataMap {

  private final String listPath;
  private final Map<String, String> fieldPaths;

  public MetadataMap(String listPath, Map<String, String> fieldPaths) {
    this.listPath = listPath == null ? "" : listPath;
    this.fieldPaths = Collections.unmodifiableMap(new LinkedHashMap<>(fieldPaths));
  }

  /**
   * Path of the song items; empty means the document (or its root array) itself.
   */
  public String getListPath() {
    return listPath;
  }

  public Map<String, String> getFieldPaths() {
    return fieldPaths;
  }

  /**
   * A song whose mapped fields are read with the given path reader; null when no field has a
   * value.
   */
  public SongInfo toSong(Function<String, String> readPath) {
    final SongInfo song = new SongInfo();
    boolean any = false;
    for (Field field : SongInfo.class.getFields()) {
      final Mappable mappable = field.getAnnotation(Mappable.class);
      if (mappable == null) {
        continue;
      }
      final String key = mappable.value().isEmpty() ? field.getName() : mappable.value();
      final String path = fieldPaths.get(key);
      if (path == null) {
        continue;
      }
      final String value = readPath.apply(path);
      if (value != null && !value.trim().isEmpty()) {
        try {
          field.set(song, value.trim());
          any = true;
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
    return any ? song : null;
  }

  @Override
  public String toString() {
    return "MetadataMap{list='" + listPath + "', fields=" + fieldPaths + '}';
  }
}
