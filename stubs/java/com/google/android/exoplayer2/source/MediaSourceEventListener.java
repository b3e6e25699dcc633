// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.source.MediaSourceEventListener (no events are reported).
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
}
