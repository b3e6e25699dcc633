// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.source.MediaSource.
// In the stand-in a media source hands the player its bytes in order through a Reader.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Opens the media at about startMs (bytesPerMs, when > 0, maps time to bytes for sources
     * that cannot map it themselves).
     */
    Reader open(long startMs, double bytesPerMs) throws IOException;

    /** The media bytes from a start position on. Used on the stand-in player's loading thread. */
    interface Reader {
        /** Media time of the first byte this reader returns. */
        long getStartMs();

        /** Whole media length in bytes, or C.LENGTH_UNSET. */
        long getTotalBytes();

        /** Whole media duration in ms when the source knows it (playlist), else C.TIME_UNSET. */
        long getDurationMs();

        int read(byte[] buffer, int offset, int length) throws IOException;

        void close();
    }
}
