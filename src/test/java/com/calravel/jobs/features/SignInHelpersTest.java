package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.pra.registration.app.RegistrationActivity;
import com.calravel.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Registration sign-in helpers. Without Play Services and a google_api_key the Google button is
 * hidden; the Facebook button starts the Facebook SDK's login (Facebook is its host). What a
 * helper hands over (email and names) registers the account with the email as its password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInHelpersTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void handedOverAccountIsRegistered() throws Exception {
        AppDriver d = new AppDriver(null, false);
        d.launch(InitialActivity.class);
        RegistrationActivity form = (RegistrationActivity) d.top();
        assertEquals(View.GONE, form.findViewById(R.id.login_with_google).getVisibility());
        while (Shadows.shadowOf(form).getNextStartedActivity() != null) {
            // the starts that led here
        }
        form.findViewById(R.id.login_with_facebook).performClick();
        assertEquals("com.facebook.FacebookActivity", Shadows.shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        assertEquals(401, Nav.get("/user.xml", "fan@example.com", "fan@example.com"));
        form.onUserFound("fan@example.com", "Fan", "Listener");
        d.settle(20_000);
        assertNotEquals(RegistrationActivity.class, d.top().getClass());
        assertEquals(200, Nav.get("/user.xml", "fan@example.com", "fan@example.com"));
    }
}
