// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.RenderersFactory (no renderers here: no audio/video output).
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
