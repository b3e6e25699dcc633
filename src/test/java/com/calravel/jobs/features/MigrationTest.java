package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Migration: MainActivity asks to move to another app only when the build names one
 * (migration__new_application_id); this build names none, so the main screen shows no prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void noPromptWithoutANewApplicationId() {
        AppDriver d = Nav.start(false);
        assertEquals(MainActivity.class, d.top().getClass());
        assertEquals("", App.ctx().model().migration().getNewApplicationId());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        String prompt = d.top().getString(R.string.migration__prompt);
        assertTrue(latest == null || !prompt.contentEquals(Shadows.shadowOf(latest).getMessage()));
    }
}
