package com.calravel.pra.voicerecording.view;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

/**
 * Where the voice message is recorded and in which container.
 */
final class VoiceRecordingHelper {

    private static final String FILE_NAME = "voice_message.m4a";

    private VoiceRecordingHelper() {
    }

    /**
     * The recording lives in the cache directory, which the app's FileProvider shares.
     */
    static File file(Context context) {
        return new File(context.getCacheDir(), FILE_NAME);
    }

    /**
     * MPEG-4 holds the HE-AAC audio the recorder encodes.
     */
    static int outputFormat() {
        return MediaRecorder.OutputFormat.MPEG_4;
    }
}
