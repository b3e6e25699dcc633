// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.ExoPlayer, with only the members this project calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    void prepare(MediaSource mediaSource);
}
