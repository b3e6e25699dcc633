// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.upstream.TransferListener (non-generic, as in 2.9).
package com.google.android.exoplayer2.upstream;

/**
 * Lacks ExoPlayer 2.9's onTransferInitializing callback.
 */
public interface TransferListener {

    void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

    void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

    void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
