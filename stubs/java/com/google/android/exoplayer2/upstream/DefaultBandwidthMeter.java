// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.upstream.DefaultBandwidthMeter:
// measures the bitrate of the network transfers it is told about.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    private long bytes;
    private long millis;
    private long startMs;
    private int streams;
    private long estimate = NO_ESTIMATE;

    @Override
    public synchronized long getBitrateEstimate() {
        return estimate;
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }
        if (streams++ == 0) {
            startMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        if (isNetwork) {
            bytes += bytesTransferred;
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork || streams == 0) {
            return;
        }
        if (--streams == 0) {
            millis += SystemClock.elapsedRealtime() - startMs;
            if (millis > 0) {
                // The estimate is one running average over all busy network time, whereas
                // ExoPlayer takes a weighted median of per-transfer samples.
                estimate = bytes * 8000 / millis;
            }
        }
    }
}
