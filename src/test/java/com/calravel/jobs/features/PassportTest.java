/*
 * Signs in through the Passport web login without loading a real page. After walking the menu to
 * the login screen, the test calls the WebView's client and its JavaScript bridge by hand, in
 * page-load order: the login page starting, the form submit carrying the e-mail, then the move to
 * the profile page. The Backend rule answers the membership check. One account is granted, which
 * restarts the app and is caught through the Restart rule. The other is refused with a message.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Restart;
import com.calravel.jobs.Backend;
import com.calravel.App;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.pbs.passport.PassportCheckActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** Passport: the PBS account web login hands an e-mail to the membership check (mvault stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PassportTest {

    @Rule
    public final Backend backend = new Backend();

    @Rule
    public final Restart restart = new Restart();

    /** Menu "Passport", "login with PBS", the web form is sent with this e-mail and the profile page follows. */
    private static AppDriver signIn(String email) throws Exception {
        AppDriver d = Nav.start(false);
        Nav.menu(d, "Passport");
        assertEquals(Nav.texts(d), LoginActivity.class, d.top().getClass());
        d.step("tap OK");   // Google sign-in: no Play services on this device
        d.step("tap login_with_pbs");
        Activity check = d.top();
        assertEquals(PassportCheckActivity.class, check.getClass());
        // The check screen's content view holds the WebView as its first child.
        WebView web = (WebView) ((ViewGroup) check.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = Shadows.shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        String base = com.calravel.BuildConfig.BACKEND_URL;
        // Robolectric's WebView loads nothing itself, so the page events are delivered to the
        // client directly.
        client.onPageStarted(web, base + "/oauth2/login/", null);
        Object js = shadow.getJavascriptInterface("AndroidInterface");
        // Looked up by reflection because the bridge's class isn't visible here. setAccessible
        // lets the call through even if that class is not public.
        Method submit = js.getClass().getMethod("onFormSubmit", String.class);
        submit.setAccessible(true);
        // The form arrives as newline-separated field names and values, so the e-mail is the value
        // after "email".
        submit.invoke(js, "email\n" + email + "\npassword\npassport");
        // Moving to the profile page ends the web step. The check then completes during the
        // caller's settle.
        client.shouldOverrideUrlLoading(web, base + "/oauth2/profile/");
        return d;
    }

    @Test
    public void activeMemberIsGrantedAndLogsOut() throws Exception {
        AppDriver d = signIn("member@example.com");
        Restart.expect(() -> d.settle(20_000));   // granted: the app restarts
        assertTrue(App.ctx().pbsCove().isUserAuthorized());
        assertEquals("member@example.com", App.ctx().pbsCove().getUserEmail());

        // logged in: the Passport screen offers the logout
        while (Shadows.shadowOf(d.top()).getNextStartedActivityForResult() != null) {
            // the restart's launch intent
        }
        // A new driver on the restarted app, with the login screen launched directly.
        AppDriver again = new AppDriver(null, false);
        again.launch(LoginActivity.class);
        again.step("tap OK");
        assertTrue(Nav.texts(again), again.texts().contains("member@example.com"));
        // Logging out restarts the app too, and afterwards the user is no longer authorized.
        Restart.expect(() -> again.step("tap logout_button"));
        assertFalse(App.ctx().pbsCove().isUserAuthorized());
    }

    @Test
    public void lapsedMemberIsDenied() throws Exception {
        AppDriver d = signIn("lapsed@example.com");
        // No restart is expected here. The check screen stays and shows its error text.
        d.settle(20_000);
        assertTrue(Nav.texts(d), d.texts().contains("Your membership could not be checked. Please try again later."));
        assertFalse(App.ctx().pbsCove().isUserAuthorized());
    }
}
