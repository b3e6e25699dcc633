/*
 * Lets ExoPlayer read from an InputStream that is already open. open skips forward to the
 * requested position and records the URI. read passes bytes through and maps end of stream to
 * ExoPlayer's end marker. close clears the URI and closes the stream. The stream cannot go back,
 * so a second open can only move further ahead.
 */
package com.calravel.player.stream;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands ExoPlayer the bytes of an already opened stream; the position of the spec is skipped.
 */
public class InputStreamDataSource implements DataSource {

    private final InputStream inputStream;
    private Uri uri;

    public InputStreamDataSource(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        long skipped = 0;
        // skip may skip fewer bytes than asked, so it is repeated until the position is reached.
        // If it returns 0 or less, skipping stops and reading starts earlier than asked.
        while (skipped < dataSpec.position) {
            long n = inputStream.skip(dataSpec.position - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        // The length is unknown, so ExoPlayer reads until read reports end of input.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 without touching the stream, as the DataSource contract
        // requires.
        if (readLength == 0) {
            return 0;
        }
        int n = inputStream.read(buffer, offset, readLength);
        // InputStream's -1 becomes C.RESULT_END_OF_INPUT; any other count is returned as is.
        return n < 0 ? C.RESULT_END_OF_INPUT : n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // The URI is cleared before closing, so getUri returns null after close even if closing
        // throws.
        uri = null;
        inputStream.close();
    }
}
