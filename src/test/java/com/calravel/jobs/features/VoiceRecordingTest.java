/*
 * Exercises the voice message screen end to end. The test grants the microphone permission and
 * feature, starts and stops a recording, and writes the recording file itself. It then plays the
 * file back with its label flipping between Replay and Stop, and sends it. The send opens a
 * chooser wrapping a SEND intent, whose stream URI must come from the file provider and read back
 * as the same eight bytes.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.R;
import com.calravel.pra.voicerecording.view.VoiceRecordingView;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** Voice message: record, play back, and send by e-mail with the recording shared by the file provider. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void recordPlayBackAndSendByEmail() throws Exception {
        // The permission and the microphone feature are both set before the app starts, so the
        // screen finds them when it checks.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        AppDriver d = Nav.start(false);
        Nav.menu(d, "Voice Message");
        Activity a = d.top();
        VoiceRecordingView screen = find(a.getWindow().getDecorView());
        assertNotNull(Nav.texts(d), screen);
        // `record` is the button inside the top block. `replay` is the text label of the first
        // button, which changes with playback.
        View record = screen.findViewById(R.id.top).findViewById(R.id.button);
        TextView replay = screen.findViewById(R.id.button_1).findViewById(R.id.text);

        record.performClick();
        d.settle(2000);
        // While recording, the button's content description is the stop label. After the second
        // tap it returns to the start string.
        assertEquals("Stop recording", record.getContentDescription());
        // the device's microphone: what the recorder wrote
        File recording = new File(a.getCacheDir(), "voice_message.m4a");
        // Nothing is captured in the test, so these eight bytes are written to the cache file the
        // screen shares. The final assertion counts them.
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        record.performClick();
        d.settle(2000);
        assertEquals(a.getString(R.string.voicerecording__voice_recording_start), record.getContentDescription());

        // ShadowMediaPlayer needs media info registered for a data source before it can play it: a
        // 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The first tap starts playback and the label shows Stop. The second tap stops it and the
        // label returns to Replay.
        screen.findViewById(R.id.button_1).performClick();
        assertEquals("Stop", replay.getText().toString());
        screen.findViewById(R.id.button_1).performClick();
        assertEquals("Replay", replay.getText().toString());

        screen.findViewById(R.id.button_2).performClick();
        // Activities started earlier on the way here are queued too, so they are drained until the
        // chooser turns up. Null ends the loop and fails the assertion below.
        Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = Shadows.shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"voicemail@calravel.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The recording is attached as a content URI. It must use the app's file provider
        // authority and name the recording file.
        Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.publicmediaapps.wlrh.fileprovider", stream.getAuthority());
        assertTrue(stream.toString(), stream.getPath().endsWith("voice_message.m4a"));
        // the file provider hands the recording to the e-mail app
        assertEquals(8, a.getContentResolver().openInputStream(stream).readAllBytes().length);
    }

    /**
     * Depth-first search of the view tree. It returns the first VoiceRecordingView found, or null
     * when there is none.
     */
    private static VoiceRecordingView find(View v) {
        if (v instanceof VoiceRecordingView) return (VoiceRecordingView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                VoiceRecordingView f = find(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
