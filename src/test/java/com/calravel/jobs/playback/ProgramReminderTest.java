/*
 * Opens the program screen for a listing 40 minutes ahead and toggles its reminder check box,
 * reading the result through Robolectric's alarm shadow. Checking it schedules one alarm ten
 * minutes before the start, and unchecking it removes that alarm. Checking it again and firing the
 * alarm posts a notification that names the program.
 */
package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.calravel.App;
import com.calravel.pra.pbs.schedule.TvProgramActivity;
import com.calravel.pra.pbs.schedule.model.Listing;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The reminder box of a TV listing. */
@RunWith(RobolectricTestRunner.class)
public class ProgramReminderTest extends PlaybackJobs {

    @Test
    public void reminderPostsItsNotificationTenMinutesBeforeTheStartAndRemovingCancelsIt() {
        start();
        Listing listing = new Listing();
        listing.title = "Nature Walks";
        listing.minutes = 60;
        // The start is a whole second, 40 minutes from now, so the reminder at start minus 10
        // falls 30 minutes ahead and can be compared to the millisecond.
        listing.dateTime = DateTime.now().plusMinutes(40).withMillisOfSecond(0);
        TvProgramActivity.start(driver.top(), listing, "WPBS", "1");
        driver.settle(3000);
        CheckBox box = (CheckBox) driver.find(driver.top(), "item_alarm");

        box.performClick();
        ScheduledAlarm reminder = alarms().peekNextScheduledAlarm();
        assertNotNull("reminder set", reminder);
        assertEquals(listing.dateTime.minusMinutes(10).getMillis(), reminder.getTriggerAtMs());
        // The second click unchecks the box, which must leave no scheduled alarm at all.
        box.performClick();
        assertEquals("removed", 0, alarms().getScheduledAlarms().size());

        box.performClick();
        // The box is checked again so there is one alarm to fire; the notification texts are then
        // polled for up to 3 s.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        assertTrue(notificationTexts().toString(), waitFor(3000, () -> notificationTexts().toString().contains("Nature Walks")));
    }
}
