// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.SimpleExoPlayer, written from this project's callers.
// It plays without sound output: a loading thread pulls the media bytes through the MediaSource /
// DataSource it is given (reading ahead up to the LoadControl's buffer), the byte rate comes from the
// MPEG audio frame header (or 128 kbit/s when none is found), position runs on SystemClock while
// READY and playing, the duration comes from the byte length or the playlist, and the player moves
// through IDLE / BUFFERING / READY / ENDED, telling its listeners on the thread that created it.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent {

    private static final long TICK_MS = 100;
    private static final double FALLBACK_BYTES_PER_MS = 16; // 128 kbit/s

    private final Handler handler;
    private final LoadControl loadControl;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable tick = this::onTick;

    private AudioAttributes audioAttributes;
    private MediaSource mediaSource;
    private Loader loader;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean rebuffering;
    private boolean loading;
    private boolean released;

    private long basePositionMs;
    private long anchorRealtime = -1;
    private double bytesPerMs;
    private long durationMs = C.TIME_UNSET;

    protected SimpleExoPlayer(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector,
                              LoadControl loadControl) {
        // The renderersFactory and trackSelector arguments are ignored here; the library builds
        // its audio and video renderers and its track selection from them.
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.loadControl = loadControl != null ? loadControl : new DefaultLoadControl();
    }

    // ---------------------------------------------------------------------------------- Player

    @Override
    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        basePositionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        updateClock();
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        cancelLoader();
        this.mediaSource = mediaSource;
        this.bytesPerMs = 0;
        this.durationMs = C.TIME_UNSET;
        basePositionMs = 0;
        startLoader(0);
        setState(STATE_BUFFERING);
    }

    @Override
    public void seekTo(long positionMs) {
        positionMs = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        basePositionMs = positionMs;
        if (mediaSource == null || state == STATE_IDLE) {
            updateClock();
            return;
        }
        Loader current = loader;
        boolean inBuffer = current != null && current.error == null
                && positionMs >= current.startMs && positionMs <= current.bufferedMs();
        if (!inBuffer) {
            cancelLoader();
            startLoader(positionMs);
        }
        rebuffering = false;
        setState(inBuffer && state != STATE_ENDED ? state : STATE_BUFFERING);
        updateClock();
    }

    @Override
    public void stop() {
        basePositionMs = getCurrentPosition();
        cancelLoader();
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        released = true;
        listeners.clear();
        handler.removeCallbacks(tick);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        long position = basePositionMs;
        if (anchorRealtime >= 0) {
            // Position here is wall-clock time since the clock was anchored, held at the buffered
            // end; the library's player reads it from its media clock, normally the audio
            // renderer's.
            position += SystemClock.elapsedRealtime() - anchorRealtime;
            Loader current = loader;
            if (current != null) {
                position = Math.min(position, Math.max(basePositionMs, current.bufferedMs()));
            }
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    private long getBufferedPosition() {
        Loader current = loader;
        return current == null ? getCurrentPosition() : Math.max(getCurrentPosition(), current.bufferedMs());
    }

    @Override
    public int getBufferedPercentage() {
        if (durationMs == C.TIME_UNSET || durationMs <= 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, getBufferedPosition() * 100 / durationMs));
    }

    // -------------------------------------------------------------------------- AudioComponent

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
        // handleAudioFocus is ignored and the attributes are only stored, since nothing plays; the
        // library requests and manages audio focus when it is true.
        this.audioAttributes = audioAttributes;
    }

    // -------------------------------------------------------------------------------- internal

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        basePositionMs = getCurrentPosition();
        state = newState;
        updateClock();
        handler.removeCallbacks(tick);
        if (state == STATE_BUFFERING || state == STATE_READY) {
            handler.postDelayed(tick, TICK_MS);
        }
        notifyState();
    }

    private void updateClock() {
        boolean running = state == STATE_READY && playWhenReady;
        if (running && anchorRealtime < 0) {
            anchorRealtime = SystemClock.elapsedRealtime();
        } else if (!running && anchorRealtime >= 0) {
            basePositionMs = getCurrentPosition();
            anchorRealtime = -1;
        } else if (running) {
            anchorRealtime = SystemClock.elapsedRealtime();
        }
    }

    private void notifyState() {
        final boolean pwr = playWhenReady;
        final int st = state;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(pwr, st);
        }
    }

    private void notifyLoading(boolean isLoading) {
        if (loading == isLoading) {
            return;
        }
        loading = isLoading;
        for (Player.EventListener listener : listeners) {
            listener.onLoadingChanged(isLoading);
        }
    }

    private void onTick() {
        if (released || (state != STATE_BUFFERING && state != STATE_READY)) {
            return;
        }
        Loader current = loader;
        if (current == null) {
            return;
        }
        if (current.bytesPerMs > 0) {
            bytesPerMs = current.bytesPerMs;
        }
        if (current.durationMs != C.TIME_UNSET) {
            durationMs = current.durationMs;
        }
        notifyLoading(!current.ended && current.error == null);

        if (current.error != null && !current.ended) {
            basePositionMs = getCurrentPosition();
            IOException error = current.error;
            cancelLoader();
            ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            setState(STATE_IDLE);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(exception);
            }
            return;
        }

        long position = getCurrentPosition();
        long buffered = current.bufferedMs();
        if (current.ended && position >= (durationMs == C.TIME_UNSET ? buffered : Math.min(buffered, durationMs))) {
            basePositionMs = durationMs == C.TIME_UNSET ? buffered : Math.min(buffered, durationMs);
            if (durationMs == C.TIME_UNSET && current.bytesPerMs > 0 && current.totalBytes != C.LENGTH_UNSET) {
                durationMs = buffered;
            }
            setState(STATE_ENDED);
            return;
        }
        if (state == STATE_BUFFERING) {
            long needed = loadControl.getBufferForPlaybackMs(rebuffering);
            if (current.ended || (current.bytesRead > 0 && buffered - position >= needed)) {
                rebuffering = false;
                setState(STATE_READY);
                return;
            }
        } else if (playWhenReady && position >= buffered) {
            basePositionMs = buffered;
            rebuffering = true;
            setState(STATE_BUFFERING);
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    private void startLoader(long startMs) {
        loader = new Loader(mediaSource, startMs, bytesPerMs);
        loader.start();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void cancelLoader() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        notifyLoading(false);
    }

    /** Reads the source's bytes ahead of the playback position on its own thread. */
    private final class Loader extends Thread {
        private final MediaSource source;
        private final long requestedStartMs;
        private volatile MediaSource.Reader reader;
        volatile long startMs;
        volatile long bytesRead;
        volatile long totalBytes = C.LENGTH_UNSET;
        volatile long durationMs = C.TIME_UNSET;
        volatile double bytesPerMs;
        volatile boolean ended;
        volatile boolean cancelled;
        volatile IOException error;

        Loader(MediaSource source, long startMs, double knownBytesPerMs) {
            super("StandInExoLoader");
            setDaemon(true);
            this.source = source;
            this.requestedStartMs = startMs;
            this.startMs = startMs;
            this.bytesPerMs = knownBytesPerMs;
        }

        long bufferedMs() {
            double rate = bytesPerMs > 0 ? bytesPerMs : FALLBACK_BYTES_PER_MS;
            return startMs + (long) (bytesRead / rate);
        }

        void cancel() {
            cancelled = true;
            interrupt();
            MediaSource.Reader r = reader;
            if (r != null) {
                r.close();
            }
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            byte[] head = new byte[0];
            try {
                MediaSource.Reader r = source.open(requestedStartMs, bytesPerMs);
                reader = r;
                if (cancelled) {
                    r.close();
                    return;
                }
                startMs = r.getStartMs();
                totalBytes = r.getTotalBytes();
                durationMs = r.getDurationMs();
                while (!cancelled) {
                    // Read ahead no further than the load control's buffer.
                    if (bytesPerMs > 0 && bufferedMs() - getPositionForLoading() > loadControl.getMaxBufferMs()) {
                        Thread.sleep(50);
                        continue;
                    }
                    int n = r.read(buffer, 0, buffer.length);
                    if (n == C.RESULT_END_OF_INPUT) {
                        break;
                    }
                    if (bytesPerMs <= 0 && head.length < 16384) {
                        byte[] joined = new byte[head.length + n];
                        System.arraycopy(head, 0, joined, 0, head.length);
                        System.arraycopy(buffer, 0, joined, head.length, n);
                        head = joined;
                        // The byte rate rests on the first frame header's bitrate only, so a
                        // variable-bitrate file gets an estimated rate and duration; the library's
                        // MP3 extractor also reads Xing or VBRI headers for them.
                        int bitrate = mpegAudioBitrate(head);
                        if (bitrate > 0 || head.length >= 16384) {
                            bytesPerMs = bitrate > 0 ? bitrate / 8000.0 : FALLBACK_BYTES_PER_MS;
                            if (durationMs == C.TIME_UNSET && totalBytes != C.LENGTH_UNSET) {
                                durationMs = (long) (totalBytes / bytesPerMs);
                            }
                        }
                    }
                    bytesRead += n;
                }
                if (!cancelled && bytesPerMs <= 0) {
                    bytesPerMs = FALLBACK_BYTES_PER_MS;
                }
                r.close();
                ended = !cancelled;
            } catch (IOException e) {
                if (!cancelled) {
                    error = e;
                }
            } catch (InterruptedException ignored) {
            } catch (RuntimeException e) {
                if (!cancelled) {
                    // Any runtime failure reaches listeners as a source error (TYPE_SOURCE); the
                    // library reports unexpected runtime exceptions with TYPE_UNEXPECTED instead.
                    error = new IOException(e);
                }
            }
        }

        private long getPositionForLoading() {
            long position = basePositionMs;
            if (anchorRealtime >= 0) {
                position += SystemClock.elapsedRealtime() - anchorRealtime;
            }
            return position;
        }
    }

    /**
     * Bitrate in bit/s from the first MPEG audio frame header (ID3v2 tag skipped), or -1.
     */
    static int mpegAudioBitrate(byte[] data) {
        int i = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | (data[9] & 0x7F));
        }
        for (; i + 3 < data.length; i++) {
            if ((data[i] & 0xFF) != 0xFF || (data[i + 1] & 0xE0) != 0xE0) {
                continue;
            }
            int version = (data[i + 1] >> 3) & 3;   // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
            int layer = (data[i + 1] >> 1) & 3;     // 3 = I, 2 = II, 1 = III
            int bitrateIndex = (data[i + 2] >> 4) & 0xF;
            int sampleRateIndex = (data[i + 2] >> 2) & 3;
            if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
                continue;
            }
            int[] table;
            if (version == 3) {
                table = layer == 3 ? V1_L1 : layer == 2 ? V1_L2 : V1_L3;
            } else {
                table = layer == 3 ? V2_L1 : V2_L23;
            }
            return table[bitrateIndex - 1] * 1000;
        }
        return -1;
    }

    private static final int[] V1_L1 = {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448};
    private static final int[] V1_L2 = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384};
    private static final int[] V1_L3 = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] V2_L1 = {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256};
    private static final int[] V2_L23 = {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
}
