// Stand-in for ExoPlayer 2.9 com.google.android.exoplayer2.audio.AudioAttributes (+ Builder).
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;

/**
 * Builder defaults match the library's (unknown content, media usage); flags are not kept.
 */
public final class AudioAttributes {

    public final int contentType;
    public final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {
        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;
        private int usage = C.USAGE_MEDIA;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}
