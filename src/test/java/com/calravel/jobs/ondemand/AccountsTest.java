/*
 * Starts logged in and opens the first Settings row. The test checks that the new credentials are
 * refused, enters them and saves from the menu, then checks that the server accepts them.
 * `Nav.get` gives the HTTP status of an authenticated GET.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.activity.AccountSettingsActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings -> account settings: saving a new email and password makes that account on the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void accountSettingsSavesCredentialsOnTheServer() throws Exception {
        AppDriver d = Nav.startLoggedIn(true);
        Nav.menu(d, "Settings");
        d.step("choose 1");
        assertEquals(Nav.texts(d), AccountSettingsActivity.class, d.top().getClass());
        System.out.println("ACCOUNT " + Nav.texts(d));
        // A 401 before saving shows that the account comes from the save, not from an earlier
        // state.
        assertEquals(401, Nav.get("/user.xml", "new@example.com", "secret2"));
        d.step("type email new@example.com");
        d.step("type password secret2");
        d.step("menu menu_save");
        assertEquals(200, Nav.get("/user.xml", "new@example.com", "secret2"));
    }
}
