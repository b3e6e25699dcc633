/*
 * Walks an org.json tree one dotted segment at a time. Object segments look up keys, all-digit
 * segments index arrays, and any other step, or a missing key or index, ends with null; string()
 * then turns the value found into text.
 */
package com.calravel.pra.nowplaying.service.producers.scheduler.parsers.mapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dotted JSON paths ("a.b.0.c"; numbers index arrays, empty is the value itself).
 */
final class JsonPaths {

  private JsonPaths() {
  }

  static Object resolve(Object root, String path) {
    Object current = root;
    if (path == null || path.isEmpty()) {
      return current;
    }
    for (String part : path.split("\\.")) {
      if (current instanceof JSONObject) {
        current = ((JSONObject) current).opt(part);
      } else if (current instanceof JSONArray && part.matches("\\d+")) {
        current = ((JSONArray) current).opt(Integer.parseInt(part));
      } else {
        return null;
      }
    }
    return current;
  }

  static String string(Object root, String path) {
    final Object value = resolve(root, path);
    // JSON null counts as missing, so it never comes back as the text "null".
    return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
  }
}
