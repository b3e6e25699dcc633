/*
 * Holds one playlist entry's title, URL and length in milliseconds in final fields set once by the
 * constructor.
 */
package com.calravel.player.util.playlist;

import java.net.URL;

/**
 * One playlist entry; a length of -1 means unknown.
 */
public class TrackInfo {
    private final String title;
    private final URL url;
    /**
     * Stored exactly as passed; the constructor does not check it, so callers must handle the -1
     * marker themselves.
     */
    private final long lengthMs;

    public TrackInfo(String title, URL url, long lengthMs) {
        this.title = title;
        this.url = url;
        this.lengthMs = lengthMs;
    }

    public String getTitle() {
        return title;
    }

    public URL getUrl() {
        return url;
    }

    public long getLengthMs() {
        return lengthMs;
    }

    @Override
    public String toString() {
        // Prints all three fields.
        return "TrackInfo{" +
                "title='" + title + '\'' +
                ", url=" + url +
                ", lengthMs=" + lengthMs +
                '}';
    }
}
