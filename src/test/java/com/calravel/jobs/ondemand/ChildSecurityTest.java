/*
 * Turns the child lock on through the model, launches an activity and expects a dialog asking for
 * a code. A wrong code leaves the dialog shown and the lock active. The current month and
 * two-digit year, formatted as MMyy, close the dialog and deactivate the lock.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.App;
import com.calravel.activity.AboutActivity;
import com.calravel.start.AppDriver;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The child lock: an activity shown while it is on asks for the code; only this month's MMyy opens it. */
@RunWith(RobolectricTestRunner.class)
public class ChildSecurityTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void lockedAppOpensOnlyWithTheRightCode() {
        AppDriver d = Nav.start(false);
        // The lock is switched on before the launch so that the new activity finds it active.
        App.ctx().model().getChildSecurity().check(true);
        d.launch(AboutActivity.class);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock != null && lock.isShowing());
        EditText code = lock.findViewById(android.R.id.edit);
        // A fixed code, which only matches in a January of a year ending in 01.
        code.setText("0101");
        // No button is pressed: the test relies on the typed text alone triggering the check
        // during the settle.
        d.settle(3000);
        assertTrue(lock.isShowing());
        assertTrue(App.ctx().model().getChildSecurity().isActivated());
        // The expected code comes from the default time zone's clock, e.g. month 04 of a year
        // ending 26 gives "0426".
        code.setText(new DateTime().toString("MMyy"));
        d.settle(3000);
        assertFalse(lock.isShowing());
        assertFalse(App.ctx().model().getChildSecurity().isActivated());
    }
}
