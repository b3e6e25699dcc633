/*
 * Lets the user record a voice clip from the microphone into one file, replay it and hand it to an
 * email app. The record button toggles recording once the audio permission is granted. Replay and
 * send act on the file only when it exists and nothing is recording. The recording and playing
 * flags drive the button icons and labels, and the replay and send buttons are drawn dimmed from
 * construction and again during each recording. An optional maximum length schedules an automatic
 * stop on the view's Handler, and reset stops everything and deletes the file.
 */
package com.calravel.pra.voicerecording.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.annimon.stream.OptionalInt;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Permissions;
import com.calravel.commons.android.app.Res;
import com.calravel.pra.common.Intents;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("DanglingJavadoc")
public class VoiceRecordingView extends ConstraintLayout {

    private static final String TAG = VoiceRecordingView.class.getSimpleName();

    private final AnimationView top;
    private final TextView tv;
    /**
     * A single file that recording writes and that replay and send read. It is null in the layout
     * editor's edit mode.
     */
    private final File file;
    /**
     * Token attached to the auto-stop callback so that stopRecording can remove just that pending
     * post.
     */
    private final Object tokenAutoStop = new Object();
    private final ImageView recIv;
    private final ImageView replayIv;
    private final TextView replayTv;
    private ImageView sendIv;
    private TextView sendTv;
    private boolean recording;
    private boolean playing;
    private MediaPlayer player;
    private MediaRecorder recorder;

    public VoiceRecordingView(Context context) {
        this(context, null);
    }

    public VoiceRecordingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceRecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.voicerecording__screen, this);
        setBackgroundResource(R.color.voicerecording__screen_bg);

        top = findViewById(R.id.top);

        recIv = top.findViewById(R.id.button);
        recIv.setOnClickListener(v -> onRecordClick());

        LinearLayout replayLayout = findViewById(R.id.button_1);
        replayIv = replayLayout.findViewById(R.id.icon);
        replayIv.setImageResource(R.drawable.voicerecording__replay);
        replayTv = replayLayout.findViewById(R.id.text);
        replayTv.setText(getContext().getString(R.string.voice_recording_view_replay));
        replayLayout.setOnClickListener(v -> onReplayClick());

        LinearLayout sendLayout = findViewById(R.id.button_2);
        sendIv = sendLayout.findViewById(R.id.icon);
        sendIv.setImageResource(R.drawable.voicerecording__send);
        sendTv = sendLayout.findViewById(R.id.text);
        sendTv.setText(getContext().getString(R.string.voice_recording_view_publish));
        sendLayout.setOnClickListener(v -> onSendClick());

        // Replay and send start dimmed because no clip exists yet. stopRecording is what brightens
        // them.
        disableButtons();

        tv = findViewById(R.id.text);
        if (isInEditMode()) {
            setText(context.getText(R.string.voicerecording__screen_text));
        }

        if (!isInEditMode()) {
            file = VoiceRecordingHelper.file(getContext());
        } else {
            file = null;
        }
    }

    public void setText(CharSequence text) {
        tv.setText(text);
    }

    /**
     * Call it when instance won't use anymore
     */
    public void reset() {
        // Recording and playback are released before the file is deleted, so nothing is still
        // using the file when it goes.
        stopRecording();
        stopPlaying();
        cleanCache();
    }

    private void onRecordClick() {
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            onMicrophoneDoesNotExist();
            return;
        }
        // Playback is stopped first because recording overwrites the same file the player reads.
        stopPlaying();

        // The view's context must be an Activity, otherwise this cast throws ClassCastException.
        Permissions.askFor(Manifest.permission.RECORD_AUDIO)
                .setIgnoreSelfDenied(true)
                .on((Activity) getContext())
                .subscribe(this::onPermissionGranded, this::onPermissionError);
    }

    private void onMicrophoneDoesNotExist() {
        Log.i(TAG, "Microphone does not exist");
        App.toast(getContext().getString(R.string.voice_recording_view_microphone_not_exist));
    }

    private void onPermissionError(Throwable e) {
        Log.i(TAG, "Voice Recording error", e);
        App.toast(getContext().getString(R.string.voice_recording_view_permission_error));
    }

    private void onPermissionGranded() {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void onReplayClick() {
        if (!file.exists()) {
            return;
        }
        // Replay is ignored while recording, because the file is still being written.
        if (recording) {
            return;
        }
        if (playing) {
            stopPlaying();
        } else {
            startPlaying();
        }
    }

    private void onSendClick() {
        // recorder is non-null only while a recording is running, so this check blocks sending a
        // clip that is still being written.
        if (!file.exists() || recorder != null) {
            return;
        }
        // FileProvider turns the file into a content URI that the chosen mail app can read.
        Intent share = Intents.email(
                tv.getText(),
                new String[]{Res.str(R.string.voicerecording__publish_email)},
                null,
                Res.str(R.string.voicerecording__publish_subject),
                FileProvider.getUriForFile(getContext(),
                        "com.publicmediaapps.wlrh.fileprovider",
                        file)
        );
        getContext().startActivity(Intent.createChooser(share, Res.str(R.string.email_send)));
    }

    private void startRecording() {
        recorder = new MediaRecorder();

        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(VoiceRecordingHelper.outputFormat());
        recorder.setOutputFile(file.getPath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);

        try {
            // Errors are logged and the recorder is released, so start() is never called unprepared.
            recorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }

        // After start, a maximum-length resource value of 60 becomes 60000 ms and schedules a stop
        // one minute later. A value of 0 or less skips scheduling.
        recorder.start();

        // stop automatically after the configured maximum length, if any
        OptionalInt.of(Res.intg(R.integer.voicerecording__max_length_sec))
                .filter(sec -> sec > 0)
                .mapToLong(TimeUnit.SECONDS::toMillis)
                .ifPresent(this::scheduleAutoStop);

        recording = true;
        recIv.setImageResource(R.drawable.voicerecording__mic_stop);
        recIv.setContentDescription(getContext().getString(R.string.voicerecording__voice_recording_stop));
        top.setAnimate(true);
        disableButtons();
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                // stop throws RuntimeException when it is called too soon for any data to have
                // been recorded. Catching it still lets the recorder be released.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "stop() failed", e);
            }
            recorder.release();
            recorder = null;
        }
        // getHandler returns null when the view is not attached, and this check avoids
        // dereferencing it.
        Handler handler = getHandler();
        if (handler != null) {
            // Removing the pending auto-stop means that a manual stop cannot later cut short a
            // newer recording.
            handler.removeCallbacksAndMessages(tokenAutoStop);
        }

        recording = false;
        recIv.setImageResource(R.drawable.voicerecording__mic);
        recIv.setContentDescription(getContext().getString(R.string.voicerecording__voice_recording_start));
        top.setAnimate(false);

        enableButtons();
    }

    private void startPlaying() {
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            player.prepare();
            player.start();
            // Listeners are attached after start. On completion they call stopPlaying, which
            // releases the player and restores the replay label and icon.
            player.setOnCompletionListener(mp -> stopPlaying());
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.i(TAG, "Replay error: what =" + what + "; extra=" + extra);
                App.toast(getContext().getString(R.string.voice_recording_view_replay_error));
                // Returning false tells MediaPlayer the error is unhandled, so it then calls the
                // completion listener, which stops playback.
                return false;
            });
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }

        playing = true;
        replayTv.setText(getContext().getString(R.string.voice_recording_view_replay_stop));
        replayIv.setImageResource(R.drawable.cast_ic_stop_circle_filled_grey600);
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
        replayTv.setText(getContext().getString(R.string.voice_recording_view_replay));
        replayIv.setImageResource(R.drawable.voicerecording__replay);
    }

    private void scheduleAutoStop(long delay) {
        getHandler().postAtTime(this::stopRecording, tokenAutoStop, SystemClock.uptimeMillis() + delay);
    }

    private void cleanCache() {
        // File.delete also returns false when no clip was ever recorded, so the warning can appear
        // on a normal reset.
        if (!file.delete()) {
            Log.w(TAG, "Cached record was not deleted");
        }
    }

    private void disableButtons() {
        int color = getResources().getColor(R.color.voicerecording__screen_bg);
        // Icons get a tint of the screen background at alpha 155 of 255. SRC_ATOP paints the tint
        // only over the icon's own pixels, blending them toward the background.
        int colorFilter = Color.argb(155, Color.red(color), Color.green(color), Color.blue(color));
        sendIv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);
        replayIv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_ATOP);

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The text colour keeps the background's hue with a fifth of its saturation, and its
        // brightness moves 0.2 away from the background's. For example, S 0.5 and V 0.9 become S
        // 0.1 and V 0.7, while V 0.1 becomes 0.3.
        hsv[1] *= 0.2f;
        hsv[2] += hsv[2] >= 0.2f ? -0.2f : 0.2f;
        int textColor = Color.HSVToColor(hsv);
        sendTv.setTextColor(textColor);
        replayTv.setTextColor(textColor);
    }

    private void enableButtons() {
        // Clearing the filters and using the primary text colour undoes every change
        // disableButtons makes.
        int color = getResources().getColor(R.color.voicerecording__textPrimary);
        sendIv.clearColorFilter();
        sendTv.setTextColor(color);
        replayIv.clearColorFilter();
        replayTv.setTextColor(color);
    }
}
