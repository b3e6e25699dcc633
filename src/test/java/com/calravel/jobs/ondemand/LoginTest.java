package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Restart;
import com.calravel.jobs.Backend;
import com.calravel.R;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Member login to protected live content: a wrong code is refused, the right one is kept. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final Backend backend = new Backend();
    @Rule
    public final Restart restart = new Restart();

    @Test
    public void memberLogsInWithTheRightCodeOnly() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "Login");
        d.step("type login_name member@example.com");
        d.step("type password 999999");
        d.step("tap login_button");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authenticated_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", String.valueOf(com.calravel.utils.SavedValues.getUserLogin()).replace("null", ""));
        d.step("type password 123456");
        // Success restarts the app, which ends the process: refused here and seen as a SecurityException.
        Restart.expect(() -> d.step("tap login_button"));
        assertEquals("member@example.com", com.calravel.utils.SavedValues.getUserLogin());
    }
}
