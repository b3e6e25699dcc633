// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.source.ExtractorMediaSource (+ Factory):
// a progressive stream read through the DataSource the factory makes, opened at a byte offset for seeks.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource extends BaseMediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The extractors factory, event handler and listener are ignored in this stub, unlike
     * ExoPlayer, which parses the stream with extractors from that factory and reports load errors
     * to the listener.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Reader open(long startMs, double bytesPerMs) throws IOException {
        final long startByte = bytesPerMs > 0 ? (long) (startMs * bytesPerMs) : 0;
        final DataSource dataSource = dataSourceFactory.createDataSource();
        final long length = dataSource.open(new DataSpec(uri, startByte, C.LENGTH_UNSET, null));
        return new Reader() {
            @Override
            public long getStartMs() {
                return bytesPerMs > 0 ? startMs : 0;
            }

            @Override
            public long getTotalBytes() {
                return length == C.LENGTH_UNSET ? C.LENGTH_UNSET : startByte + length;
            }

            @Override
            public long getDurationMs() {
                return C.TIME_UNSET;
            }

            @Override
            public int read(byte[] buffer, int offset, int len) throws IOException {
                return dataSource.read(buffer, offset, len);
            }

            @Override
            public void close() {
                try {
                    dataSource.close();
                } catch (IOException ignored) {
                }
            }
        };
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
        }
    }
}
