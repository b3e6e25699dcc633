/*
 * Pulls a live HTTP stream on a daemon thread and keeps the newest ringBufferSize bytes of audio
 * in memory for any number of RingInputStreams. listenTo resets the state and calls the source's
 * prepare hook; its callback runs onSourcePrepared, which collects the URLs and starts readLoop.
 * readLoop pumps one connection at a time into write. lock guards all buffer state, and its
 * notifyAll wakes readers waiting at the live edge. stop increments generation, so threads and
 * callbacks of an earlier source find a different value and drop their work.
 */
package com.calravel.player.stream.live;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.calravel.player.SbtMediaSource;
import com.calravel.player.SbtPlayer;
import com.calravel.player.stream.icy.IcyMetadata;
import com.calravel.player.stream.icy.IcyReader;
import com.calravel.player.util.playlist.Playlists;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a live stream into a RAM ring buffer, so the player can pause and rewind inside it.
 * The audio (ICY metadata stripped and handed to the listener) is kept in ringBufferSize bytes;
 * input streams read it from any point behind the live edge and wait at the edge for new data.
 * <p>
 * Messages sent to the handler ({@code msg.what}): 1 buffering started; 2 enough data, start the
 * player; 3 the data under a player stream was overwritten, release the player; 4 error
 * ({@code msg.obj}); 5 timeline known; 6 the byte trigger was hit.
 */
public class LiveStreamReader {

    private static final String TAG = LiveStreamReader.class.getSimpleName();

    /**
     * Unit of the ring buffer size and of each network read.
     */
    public static final int PACKET_SIZE = 8 * 1024;

    private static final int MSG_BUFFERING = 1;
    private static final int MSG_START = 2;
    private static final int MSG_RELEASE = 3;
    private static final int MSG_ERROR = 4;
    private static final int MSG_TIMELINE = 5;
    private static final int MSG_TRIGGER = 6;

    /**
     * Audio buffered before the player is started.
     */
    private static final long START_BUFFER_MS = 2000;
    /**
     * Used when the stream has no MPEG audio frame header to take the bitrate from (128 kbit/s).
     */
    private static final double DEFAULT_BYTES_PER_MS = 16;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private final Handler handler;
    private final int ringBufferSize;
    private final TimelineCalculator timelineCalculator = new TimelineCalculator();
    private final Object lock = new Object();

    private byte[] ring;
    /**
     * Total bytes written since listenTo; it never wraps. The write slot is written %
     * ringBufferSize, and once it passes ringBufferSize the oldest held byte is written -
     * ringBufferSize.
     */
    private long written;
    /**
     * 0 until detectBitrate settles on a rate; after that it stays fixed for the source.
     */
    private double bytesPerMs;
    /**
     * Start of the audio gathered for bitrate detection; set to null once a rate is known.
     */
    private byte[] head = new byte[0];
    /**
     * Absolute value of written at which message 6 fires; -1 when disabled.
     */
    private long triggerAt = -1;
    /**
     * Set when message 2 has been sent, so the player is started only once per listenTo.
     */
    private boolean started;
    /**
     * Incremented by every stop. A thread or callback captures it and stops acting once it no
     * longer matches.
     */
    private int generation;
    private volatile boolean running;
    private SbtMediaSource source;
    private Thread thread;
    /**
     * Volatile so stop, on another thread, can disconnect the connection the read thread is
     * blocked on.
     */
    private volatile HttpURLConnection connection;
    private volatile IcyReader.OnMetadataListener icyMetadataListener;

    public LiveStreamReader(Handler handler, int ringBufferSize) {
        this.handler = handler;
        this.ringBufferSize = ringBufferSize;
    }

    /**
     * Resolves the source (its onPrepare hook and playlist) and starts reading it; the backup URLs
     * are tried in turn when a URL fails.
     */
    public void listenTo(SbtMediaSource source) {
        // stop runs first and increments generation, so the previous read thread and any pending
        // prepare callback are stale before the new state is set.
        stop();
        final int gen;
        synchronized (lock) {
            // Captured after stop's increment; the prepare callback and onSourcePrepared compare
            // against it.
            gen = generation;
            ring = new byte[ringBufferSize];
            written = 0;
            bytesPerMs = 0;
            head = new byte[0];
            triggerAt = -1;
            started = false;
            running = true;
            this.source = source;
        }
        handler.sendEmptyMessage(MSG_BUFFERING);
        // The callback continues only if no stop or newer listenTo happened while the source was
        // preparing.
        source.prepare(this, reader -> {
            if (isCurrent(gen)) {
                onSourcePrepared();
            }
        });
    }

    private void onSourcePrepared() {
        final SbtMediaSource prepared = source;
        if (!running || prepared == null) {
            return;
        }
        final List<String> urls = new ArrayList<>();
        // The resolved URI goes first and the backup URLs after it. readLoop uses entry 0 as given
        // on its first attempt and passes the others through the playlist resolver.
        prepared.getResolvedUri().map(Uri::toString).ifPresent(urls::add);
        final List<String> backupUrls = prepared.getBackupUrls();
        if (backupUrls != null) {
            urls.addAll(backupUrls);
        }
        final int gen;
        synchronized (lock) {
            gen = generation;
        }
        thread = new Thread(() -> readLoop(gen, urls), "LiveStreamReader");
        // A daemon thread does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Under lock it clears ring and calls notifyAll, so readers waiting in RingInputStream.read
     * wake and return -1. It then disconnects the connection, because a blocked socket read does
     * not end on interrupt alone.
     */
    public void stop() {
        synchronized (lock) {
            running = false;
            generation++;
            ring = null;
            source = null;
            lock.notifyAll();
        }
        final HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isBufferFilled() {
        synchronized (lock) {
            // True once the ring has filled, from which point each write overwrites the oldest
            // data.
            return written >= ringBufferSize;
        }
    }

    public TimelineCalculator getTimelineCalculator() {
        return timelineCalculator;
    }

    /**
     * Sends message 6 once the given number of bytes more has been written.
     */
    public void enableTriggerOnBytesCount(int bytes) {
        synchronized (lock) {
            // With written 100000 and bytes 8192, triggerAt is 108192. A negative count is treated
            // as 0, so message 6 fires on the next write.
            triggerAt = written + Math.max(0, bytes);
        }
    }

    public void resetTriggerOnBytesCount() {
        synchronized (lock) {
            triggerAt = -1;
        }
    }

    public void setIcyMetadataListener(IcyReader.OnMetadataListener listener) {
        this.icyMetadataListener = listener;
    }

    /**
     * Stream starting the given time behind the live edge (or at the oldest data still held).
     */
    public InputStream getInputStream(long distanceToLiveMs) {
        synchronized (lock) {
            // The start is the live edge minus the offset; calcOffsetForShift clamps the offset to
            // what is held, so the start is never before the oldest byte.
            return new RingInputStream(written - timelineCalculator.calcOffsetForShift(distanceToLiveMs));
        }
    }

    public InputStream getInputStreamFromBeginning() {
        synchronized (lock) {
            return new RingInputStream(oldest());
        }
    }

    private long oldest() {
        // Absolute position of the oldest byte still in the ring; 0 until the ring has filled.
        return Math.max(0, written - ringBufferSize);
    }

    private long held() {
        // Bytes that can be read now: all written bytes until the ring fills, then ringBufferSize.
        return Math.min(written, ringBufferSize);
    }

    /**
     * Time held in the buffer, from the stream's bitrate.
     */
    public class TimelineCalculator {

        /**
         * Recorded time held in the buffer in ms, -1 while unknown.
         */
        public long getTimelineTime() {
            synchronized (lock) {
                // For example, 320000 held bytes at 16 bytes/ms give 20000 ms.
                return bytesPerMs > 0 ? (long) (held() / bytesPerMs) : -1;
            }
        }

        /**
         * Like the timeline time, plus the time since the last packet arrived (up to one packet),
         * -1 while unknown.
         */
        public long getApproximatedBufferTime() {
            synchronized (lock) {
                if (bytesPerMs <= 0) {
                    return -1;
                }
                // The time since the last write is capped at one packet's duration; at 16 bytes/ms
                // that is 8192 / 16 = 512 ms. Once the ring is full nothing is added, because the
                // held amount can no longer grow.
                final long sinceLastWrite = Math.min(SystemClock.elapsedRealtime() - lastWriteTime,
                        (long) (PACKET_SIZE / bytesPerMs));
                return (long) (held() / bytesPerMs) + (written >= ringBufferSize ? 0 : Math.max(0, sinceLastWrite));
            }
        }

        /**
         * Bytes between the live edge and the point the given time behind it.
         */
        public long calcOffsetForShift(long distanceToLiveMs) {
            synchronized (lock) {
                // Uses 16 bytes/ms while the rate is unknown. 5000 ms then gives 80000 bytes, and
                // the result is cut to held() and kept at least 0.
                final double rate = bytesPerMs > 0 ? bytesPerMs : DEFAULT_BYTES_PER_MS;
                return Math.max(0, Math.min(held(), (long) (distanceToLiveMs * rate)));
            }
        }
    }

    /**
     * Set by write under lock and read by TimelineCalculator under the same lock.
     */
    private long lastWriteTime;

    /**
     * Tries the URLs in turn. A connection that delivered audio resets failures and retries the
     * same index. One that delivered nothing moves to the next URL. After urls.size() consecutive
     * empty attempts the loop gives up: with A and B, A fails (failures 1, index 1), then B fails
     * (failures 2) and the error is sent. Only the very first attempt uses its URL as given; every
     * later one, even back at the first URL, goes through resolve.
     */
    private void readLoop(int gen, List<String> urls) {
        int failures = 0;
        int index = 0;
        IOException lastError = null;
        while (isCurrent(gen) && !urls.isEmpty()) {
            final String url = urls.get(index % urls.size());
            boolean gotData = false;
            try {
                gotData = pump(gen, index == 0 ? url : resolve(url));
            } catch (IOException e) {
                lastError = e;
                Log.w(TAG, "stream failed: " + url, e);
            } catch (RuntimeException e) {
                // Runtime failures, such as an error rethrown by resolve's blockingGet, are
                // wrapped so the error message always carries an IOException.
                lastError = new IOException(e);
                Log.w(TAG, "stream failed: " + url, e);
            }
            // A stop during the attempt ends the thread quietly, without an error message.
            if (!isCurrent(gen)) {
                return;
            }
            if (gotData) {
                // The stream ended or broke after delivering audio: reconnect to the same URL.
                failures = 0;
            } else {
                failures++;
                index++;
                if (failures >= urls.size()) {
                    break;
                }
            }
        }
        // The error is sent only if this loop still belongs to the current generation, so a stop
        // or new listenTo suppresses it. running = false and notifyAll let waiting readers drain
        // what is left and then return -1.
        synchronized (lock) {
            if (generation == gen) {
                running = false;
                lock.notifyAll();
                handler.sendMessage(handler.obtainMessage(MSG_ERROR,
                        lastError != null ? lastError : new IOException("No stream to play")));
            }
        }
    }

    private static String resolve(String url) {
        // Blocks the read thread until the playlist lookup finishes, then takes its first track or
        // the original URL.
        return Playlists.tracks(url).blockingGet().getFirstOrOriginUrl();
    }

    private boolean isCurrent(int gen) {
        synchronized (lock) {
            return running && generation == gen;
        }
    }

    /**
     * Reads one connection into the ring; true if any audio came.
     */
    private boolean pump(int gen, String url) throws IOException {
        // Stored in connection so stop can disconnect it from another thread; pump's finally
        // clears it.
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        // Asks the server to interleave ICY metadata. The icy-metaint response header gives the
        // audio byte count between metadata blocks.
        conn.setRequestProperty("Icy-MetaData", "1");
        final String userAgent = SbtPlayer.CONFIG.getUserAgent();
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        boolean gotData = false;
        try {
            final int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("Response code " + code + " for " + url);
            }
            int metaInt = 0;
            final String metaIntHeader = conn.getHeaderField("icy-metaint");
            if (metaIntHeader != null) {
                try {
                    // An unparsable header leaves metaInt at 0, so the body is read as plain
                    // audio.
                    metaInt = Integer.parseInt(metaIntHeader.trim());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad icy-metaint: " + metaIntHeader);
                }
            }
            final InputStream in = IcyReader.audioStream(conn.getInputStream(), metaInt, this::postMetadata);
            final byte[] packet = new byte[PACKET_SIZE];
            int n;
            // The loop ends at end of stream, or once this thread's generation is stale.
            while (isCurrent(gen) && (n = in.read(packet, 0, packet.length)) != -1) {
                // Reads of 0 bytes are skipped; only real audio counts as data.
                if (n > 0) {
                    write(gen, packet, n);
                    gotData = true;
                }
            }
            in.close();
        } finally {
            // Runs on success and on failure, so connection never keeps pointing at a finished
            // connection.
            conn.disconnect();
            connection = null;
        }
        return gotData;
    }

    private void postMetadata(IcyMetadata metadata) {
        // The metadata is handed to the handler's thread. The listener is read at delivery time,
        // so a listener set later still gets blocks already posted.
        handler.post(() -> {
            final IcyReader.OnMetadataListener listener = icyMetadataListener;
            if (listener != null) {
                listener.onMetadata(metadata);
            }
        });
    }

    /**
     * Copies in chunks that stop at the end of the ring. With ringBufferSize 16384, written 15000
     * and length 8192: 1384 bytes go to slots 15000 onward, then 6808 to slots 0 onward, and
     * written becomes 23192.
     */
    private void write(int gen, byte[] data, int length) {
        synchronized (lock) {
            // Data from a stale thread, or arriving after stop, is dropped.
            if (generation != gen || ring == null) {
                return;
            }
            int offset = 0;
            while (offset < length) {
                final int at = (int) (written % ringBufferSize);
                final int count = Math.min(length - offset, ringBufferSize - at);
                System.arraycopy(data, offset, ring, at, count);
                offset += count;
                written += count;
            }
            lastWriteTime = SystemClock.elapsedRealtime();
            // Runs only until a rate is found; after that head is null and this branch is never
            // taken again.
            if (bytesPerMs <= 0) {
                detectBitrate(data, length);
            }
            // Starts once at least 2000 ms is held; at 16 bytes/ms that is 32000 bytes. Message 2
            // is followed by message 5, and both are sent once per listenTo.
            if (!started && bytesPerMs > 0 && held() / bytesPerMs >= START_BUFFER_MS) {
                started = true;
                handler.sendEmptyMessage(MSG_START);
                handler.sendEmptyMessage(MSG_TIMELINE);
            }
            // The trigger fires once and is then disabled until enabled again.
            if (triggerAt >= 0 && written >= triggerAt) {
                triggerAt = -1;
                handler.sendEmptyMessage(MSG_TRIGGER);
            }
            // Wakes readers waiting at the old live edge.
            lock.notifyAll();
        }
    }

    /**
     * Appends each packet to head and scans the whole of it for a frame header. If no header
     * appears in the first 2 * 8192 = 16384 bytes, 16 bytes/ms is used. Example: 128000 bit/s /
     * 8000 gives 16 bytes/ms.
     */
    private void detectBitrate(byte[] data, int length) {
        final byte[] joined = new byte[head.length + length];
        System.arraycopy(head, 0, joined, 0, head.length);
        System.arraycopy(data, 0, joined, head.length, length);
        head = joined;
        final int bitrate = mpegAudioBitrate(head);
        if (bitrate > 0) {
            bytesPerMs = bitrate / 8000.0;
        } else if (head.length >= 2 * PACKET_SIZE) {
            bytesPerMs = DEFAULT_BYTES_PER_MS;
        }
        if (bytesPerMs > 0) {
            head = null;
        }
    }

    /**
     * Bitrates in kbit/s, indexed by bitrate index minus 1 for indexes 1 to 14.
     */
    private static final int[] MPEG1_LAYER2 = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384};
    private static final int[] MPEG1_LAYER3 = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_LAYER23 = {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /**
     * Bitrate in bit/s from the first MPEG audio (layer II/III) frame header, or -1.
     */
    private static int mpegAudioBitrate(byte[] data) {
        // For the bytes FF FB 90: the sync test passes. The version is (0xFB >> 3) & 3 = 3, giving
        // MPEG1_LAYER3 because the layer is (0xFB >> 1) & 3 = 1. The bitrate index is (0x90 >> 4)
        // & 0xF = 9, so the table gives 128 and the result is 128000. The masks make the sign
        // extension of Java bytes harmless.
        for (int i = 0; i + 3 < data.length; i++) {
            if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xE0) != 0xE0) {
                continue;
            }
            final int version = (data[i + 1] >> 3) & 3;
            final int layer = (data[i + 1] >> 1) & 3;
            final int bitrateIndex = (data[i + 2] >> 4) & 0xF;
            final int sampleRateIndex = (data[i + 2] >> 2) & 3;
            // Skips reserved or unusable values: reserved version 1, reserved layer 0, layer 3
            // (Layer I, which has no table here), free bitrate 0, bad index 15 and reserved sample
            // rate 3.
            if (version == 1 || layer == 0 || layer == 3 || bitrateIndex == 0 || bitrateIndex == 15
                    || sampleRateIndex == 3) {
                continue;
            }
            final int[] table = version == 3 ? (layer == 2 ? MPEG1_LAYER2 : MPEG1_LAYER3) : MPEG2_LAYER23;
            return table[bitrateIndex - 1] * 1000;
        }
        return -1;
    }

    /**
     * Reads the ring from a position; waits at the live edge, ends when the reader stops.
     */
    private class RingInputStream extends InputStream {
        /**
         * Absolute byte position, on the same scale as written.
         */
        private long position;
        private boolean closed;
        /**
         * Message 3 is sent at most once per stream, even if it falls behind again.
         */
        private boolean overrunReported;

        RingInputStream(long position) {
            this.position = position;
        }

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            final int n = read(one, 0, 1);
            return n == -1 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            synchronized (lock) {
                // Waits while the reader is at the live edge and the stream is open, the reader is
                // running and a ring exists.
                while (!closed && running && ring != null && position >= written) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException();
                    }
                }
                // Returns -1 when closed, after stop (ring null), or when reading has ended and
                // nothing new is left.
                if (closed || ring == null || position >= written) {
                    return -1;
                }
                // The data at position was overwritten, so the reader jumps to the oldest byte and
                // asks for the player to be released.
                if (position < oldest()) {
                    position = oldest();
                    if (!overrunReported) {
                        overrunReported = true;
                        handler.sendEmptyMessage(MSG_RELEASE);
                    }
                }
                final int at = (int) (position % ringBufferSize);
                // count is limited by the request, by the bytes available and by the end of the
                // ring. A read never crosses the wrap; the rest comes on the next call.
                final int count = (int) Math.min(Math.min(length, written - position), ringBufferSize - at);
                System.arraycopy(ring, at, buffer, offset, count);
                position += count;
                return count;
            }
        }

        @Override
        public void close() {
            // notifyAll wakes this reader if it is waiting, so its read returns -1.
            synchronized (lock) {
                closed = true;
                lock.notifyAll();
            }
        }
    }
}
