/*
 * Strips in-band ICY metadata out of an audio stream. A countdown of mPeriod audio bytes runs as
 * callers read. When it reaches zero, count() resets it and calls fetchMetadata(), which consumes
 * the metadata block that follows and hands it to the listener instead of to the caller. Both read
 * methods feed count(), so audio and metadata are taken in the order they occur in the stream.
 */
package com.calravel.player.stream.icy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IcyInputStream extends FilterInputStream {

    private static final int INITIAL_BUFFER_SIZE = 256;

    private static final String TAG = IcyInputStream.class.getSimpleName();

    private final int mPeriod;
    private final OnMetadataListener mListener;

    /**
     * Audio bytes left before the next metadata block; it starts at mPeriod and is reset to
     * mPeriod after each block.
     */
    private int mRemaining;
    /**
     * Reused for every metadata block and only ever grown, never shrunk.
     */
    private byte[] mBuffer;

    //Create metadata stream reader over in with icy stream standard
    public IcyInputStream(InputStream in, int icyMetaInt, OnMetadataListener listener) {
        super(in);
        mPeriod = icyMetaInt;
        // A null listener is replaced by a no-op one, so fetchMetadata can report without a null
        // check.
        mListener = listener != null ? listener : new EmptyListener();
        mRemaining = icyMetaInt;
        mBuffer = new byte[INITIAL_BUFFER_SIZE];
    }

    @Override
    public int read() throws IOException {
        final int result = super.read();
        count(1);
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // The request is capped at mRemaining so one read never runs into the metadata block; e.g.
        // with 100 bytes remaining, a 4096-byte request reads at most 100.
        final int count = in.read(buffer, offset, Math.min(mRemaining, length));
        count(count);
        return count;
    }

    private void count(final int value) throws IOException {
        mRemaining -= value;
        if (mRemaining == 0) {
            mRemaining = mPeriod;
            fetchMetadata();
        }
    }

    /**
     * The length byte is multiplied by 16 through the shift, e.g. 3 gives 48 bytes. A length byte
     * of 0 means no metadata for this period, so the listener is not called.
     */
    protected void fetchMetadata() throws IOException {
        // the length byte counts 16-byte blocks
        final int metadataSize = in.read() << 4;

        if (metadataSize < 1) {
            return;
        }

        if (mBuffer.length < metadataSize) {
            mBuffer = new byte[metadataSize];
        }

        // A short read at end of stream reports only the bytes actually read, because the copy is
        // cut to that count.
        final int read = readFully(mBuffer, 0, metadataSize);
        mListener.onMetadata(Arrays.copyOf(mBuffer, read));
    }

    /**
     * Loops until length bytes are stored or the stream ends, and returns the number stored, which
     * is counted from offset.
     */
    protected final int readFully(final byte[] buffer, final int offset, final int length) throws IOException {
        int total = offset;
        int n;
        int remaining = length;
        while (remaining > 0 && (n = in.read(buffer, total, remaining)) != -1) {
            total += n;
            remaining -= n;
        }
        return total - offset;
    }

    public interface OnMetadataListener {
        void onMetadata(byte[] metadata);
    }

    private static class EmptyListener implements OnMetadataListener {
        @Override public void onMetadata(byte[] metadata) {}
    }
}
