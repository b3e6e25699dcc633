// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.LoadControl: the buffer sizes the stand-in player loads by.
package com.google.android.exoplayer2;

public interface LoadControl {
    /** Most media, in ms, read ahead of the playback position. */
    long getMaxBufferMs();

    /** Media, in ms, needed ahead of the position before playback starts (or restarts after a stall). */
    long getBufferForPlaybackMs(boolean rebuffering);
}
