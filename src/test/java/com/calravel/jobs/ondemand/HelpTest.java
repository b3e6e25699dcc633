/*
 * Opens Help & Support and clicks four rows of the help list, always on the same main activity,
 * after going back each time. General Help must start an intent whose subject carries a fixed
 * prefix and ends with the app name and version. About and Help must open their activities, and
 * Help's entry 2 opens its details. Terms of Use is only printed.
 */
package com.calravel.jobs.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.R;
import com.calravel.activity.AboutActivity;
import com.calravel.activity.HelpActivity;
import com.calravel.activity.HelpDetailsActivity;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Help & Support: the support email (its subject names the app and its version), About, Help with its details, Terms of Use. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void helpEntriesOpenTheirScreens() {
        AppDriver d = Nav.start(true);
        Nav.menu(d, "Help & Support");
        // The main activity is kept, so later clicks go to the same list after each return.
        Activity main = d.top();
        Nav.clickRow(main, R.id.helpListView, "General Help");
        // The intent the click started, or null if none was started.
        Intent mail = Nav.awaitStarted(main);
        assertNotNull(mail);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // Only the prefix and suffix are checked; the text between them is not.
        assertTrue(subject, subject.startsWith("General request from ") && subject.endsWith(" (Calravel Radio 1.0.0)"));

        Nav.clickRow(main, R.id.helpListView, "About");
        d.settle(20_000);
        assertEquals(Nav.texts(d), AboutActivity.class, d.top().getClass());
        d.step("back");

        Nav.clickRow(main, R.id.helpListView, "Help");
        d.settle(20_000);
        assertEquals(Nav.texts(d), HelpActivity.class, d.top().getClass());
        d.step("choose 2");
        assertEquals(Nav.texts(d), HelpDetailsActivity.class, d.top().getClass());
        d.step("back");
        // Two steps back: from the details to Help, then from Help to the main screen.
        d.step("back");

        Nav.clickRow(main, R.id.helpListView, "Terms of Use");
        d.settle(20_000);
        // Only printed, with no assertion, so this step fails only if something throws.
        System.out.println("TERMS " + Nav.texts(d));
    }
}
