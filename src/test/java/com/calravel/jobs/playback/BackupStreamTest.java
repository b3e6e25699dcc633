/*
 * Selects station 1004 and confirms through Nav.get that its default stream path answers 404. It
 * then plays the station and expects live playback to start within 20 s anyway.
 */
package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.calravel.jobs.Nav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A station whose default stream is dead plays its backup stream. */
@RunWith(RobolectricTestRunner.class)
public class BackupStreamTest extends PlaybackJobs {

    @Test
    public void aDeadDefaultStreamFallsBackToTheBackupStream() throws Exception {
        start();
        pickStation(1004);
        assertEquals(404, Nav.get(Uri.parse(player().getStream().getUrl()).getPath(), null, null));

        playFromPlayerBar();
        assertTrue("plays the backup stream", waitFor(20_000, () -> player().isPlaying() && player().isLiveMode()));
    }
}
