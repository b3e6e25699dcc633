// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.source.hls.HlsMediaSource (4-arg constructor of <2.10):
// loads the M3U8 (first variant of a master playlist), then reads the media segments in order through
// the DataSource; the duration is the sum of #EXTINF when the list has #EXT-X-ENDLIST, and a live list
// (no ENDLIST) is reloaded for new segments.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HlsMediaSource extends BaseMediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The event handler and listener are ignored here, while ExoPlayer reports load events through
     * them.
     */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          MediaSourceEventListener eventListener) {
        this.uri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    private static final class MediaList {
        final List<Uri> segments = new ArrayList<>();
        final List<Long> durationsMs = new ArrayList<>();
        boolean ended;
        long targetMs = 2000;
    }

    private MediaList load(Uri playlistUri) throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(playlistUri));
            byte[] buf = new byte[4096];
            int n;
            while ((n = dataSource.read(buf, 0, buf.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buf, 0, n);
            }
        } finally {
            dataSource.close();
        }
        MediaList list = new MediaList();
        long pendingMs = 0;
        boolean variantNext = false;
        for (String raw : out.toString("UTF-8").split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                pendingMs = (long) (Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1000);
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                list.targetMs = Long.parseLong(line.substring(22).trim()) * 1000;
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                list.ended = true;
            } else if (!line.startsWith("#")) {
                Uri resolved = resolve(playlistUri, line);
                // Only the first variant of a master playlist is followed, by loading it in place
                // of the master list; ExoPlayer keeps every variant and switches between them by
                // measured bandwidth.
                if (variantNext) {
                    return load(resolved);
                }
                list.segments.add(resolved);
                list.durationsMs.add(pendingMs);
                pendingMs = 0;
            }
        }
        return list;
    }

    private static Uri resolve(Uri base, String ref) {
        try {
            return Uri.parse(new java.net.URI(base.toString()).resolve(ref).toString());
        } catch (java.net.URISyntaxException e) {
            return Uri.parse(ref);
        }
    }

    @Override
    public Reader open(long startMs, double bytesPerMs) throws IOException {
        final MediaList list = load(uri);
        long total = 0;
        for (long d : list.durationsMs) {
            total += d;
        }
        final long durationMs = list.ended ? total : C.TIME_UNSET;

        // First segment to read: the one holding startMs (live lists start at their oldest segment).
        int index = 0;
        long segmentStartMs = 0;
        if (list.ended) {
            while (index < list.segments.size() - 1 && segmentStartMs + list.durationsMs.get(index) <= startMs) {
                segmentStartMs += list.durationsMs.get(index);
                index++;
            }
        }
        final long skipBytes = bytesPerMs > 0 && list.ended ? (long) ((startMs - segmentStartMs) * bytesPerMs) : 0;
        final long readerStartMs = list.ended ? segmentStartMs + (bytesPerMs > 0 ? (long) (skipBytes / bytesPerMs) : 0) : 0;
        final int firstIndex = index;

        return new Reader() {
            private int next = firstIndex;
            private final Set<Uri> done = new HashSet<>();
            private DataSource current;
            private boolean first = true;
            private MediaList media = list;

            @Override
            public long getStartMs() {
                return readerStartMs;
            }

            @Override
            public long getTotalBytes() {
                return C.LENGTH_UNSET;
            }

            @Override
            public long getDurationMs() {
                return durationMs;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (true) {
                    if (current == null) {
                        if (next >= media.segments.size()) {
                            if (media.ended) {
                                return C.RESULT_END_OF_INPUT;
                            }
                            try {
                                Thread.sleep(media.targetMs / 2);
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                            media = load(uri);
                            next = 0;
                            continue;
                        }
                        Uri segment = media.segments.get(next++);
                        if (!done.add(segment)) {
                            continue;
                        }
                        current = dataSourceFactory.createDataSource();
                        current.open(new DataSpec(segment, first ? skipBytes : 0, C.LENGTH_UNSET, null));
                        first = false;
                    }
                    int n = current.read(buffer, offset, length);
                    if (n != C.RESULT_END_OF_INPUT) {
                        return n;
                    }
                    current.close();
                    current = null;
                }
            }

            @Override
            public void close() {
                if (current != null) {
                    try {
                        current.close();
                    } catch (IOException ignored) {
                    }
                    current = null;
                }
            }
        };
    }
}
