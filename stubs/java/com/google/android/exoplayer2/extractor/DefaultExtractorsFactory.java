// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
// (the stand-in player reads the container bytes itself and only sniffs MPEG audio frame headers).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
