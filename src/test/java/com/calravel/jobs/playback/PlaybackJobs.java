package com.calravel.jobs.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;


import com.calravel.App;
import com.calravel.R;
import com.calravel.component.PagedTabsView;
import com.calravel.model.entity.StationGroup;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.preroll.PrerollActivity;
import com.calravel.rbm.data.Station;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.start.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app from its start against the stand-in server, with waits for the player's real timers. */
public abstract class PlaybackJobs {

    @Rule
    public final Backend backend = new Backend();
    protected AppDriver driver;

    @Before
    public void startServer() throws Exception {
        // The device's MediaPlayer (audio prerolls): every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void stopPlayer() {
        App.getAudioService().stop();
    }

    /** Launcher, "Skip" on the registration form, "SKIP" on the tutorial: the Live screen. */
    protected Activity start() {
        driver = Nav.start(false);
        return driver.top();
    }

    /** Picks the station on the Live screen: its tab, then its row in the tab's channel picker. */
    protected void pickStation(int stationId) {
        StationGroup group = App.ctx().model().getStationGroup();
        Station station = group.getById(stationId);
        Station tab = group.searchParent(station);
        PagedTabsView tabs = driver.top().findViewById(R.id.indicator);
        tabs.findViewWithTag(group.getFirstLevelStations().indexOf(tab)).performClick();
        driver.settle(3000);
        List<Station> channels = group.getChildStationsFor(tab);
        if (channels.size() > 1) driver.step("choose " + (channels.indexOf(station) + 1));
        assertEquals(stationId, player().getStation().getId());
    }

    protected static Player player() {
        return App.getAudioService();
    }

    protected static Station station(int id) {
        for (Station s : App.ctx().model().getStations()) if (s.getId() == id) return s;
        throw new AssertionError("no station " + id);
    }

    /** Taps the play button of the player bar and lets the station's preroll run out. */
    protected void playFromPlayerBar() {
        driver.step("tap play_pause_main");
        // The preroll finishes itself; the system then destroys it.
        waitFor(10_000, () -> {
            driver.settle(500);
            return !(driver.top() instanceof PrerollActivity);
        });
    }

    /** Runs the main looper (real time) until the condition holds or the time is up. */
    protected static boolean waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on with the real one (the MediaPlayer of prerolls runs on it).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    protected static ShadowAlarmManager alarms() {
        return shadowOf(App.ctx().getSystemService(AlarmManager.class));
    }

    /** Title and text of every posted notification. */
    protected static List<String> notificationTexts() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(App.ctx().getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }
}
