/*
 * Holds the outcome of resolving a playlist: the final URL that was fetched and the tracks found
 * there. getFirstOrOriginUrl picks the first track's URL, or falls back to that URL when the list
 * is empty.
 */
package com.calravel.player.util.playlist;

import com.calravel.commons.lang.LangUtils;

import java.util.Collections;
import java.util.List;

public class Tracklist {
    private final String directUrl;
    private final List<TrackInfo> tracks;

    public Tracklist(String directUrl, List<TrackInfo> tracks) {
        this.directUrl = directUrl;
        this.tracks = tracks;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    /**
     * Returns a read-only view of the list the constructor kept without copying, so changes made
     * through the original list still show through it.
     */
    public List<TrackInfo> getTracks() {
        return Collections.unmodifiableList(tracks);
    }

    @Override
    public String toString() {
        return "Tracklist{" +
                "directUrl='" + directUrl + '\'' +
                ", tracks=" + tracks +
                '}';
    }

    public String getFirstOrOriginUrl() {
        return LangUtils.isNotEmpty(tracks) ? tracks.get(0).getUrl().toString() : directUrl;
    }
}
