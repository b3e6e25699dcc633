package com.calravel.player.stream.icy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One in-band ICY metadata block: its key='value'; pairs in stream order (e.g. StreamTitle).
 */
public class IcyMetadata {

    public final Map<String, String> data;

    public IcyMetadata(Map<String, String> data) {
        this.data = data;
    }

    public IcyMetadata() {
        this(new LinkedHashMap<>());
    }

    @Override
    public String toString() {
        return "IcyMetadata" + data;
    }
}
