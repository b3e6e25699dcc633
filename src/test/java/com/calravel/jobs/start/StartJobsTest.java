/*
 * Covers the first launch of the app against a Backend rule whose stub server each test starts
 * itself. The tests cover the connection error dialog and its retry, the checks on the
 * registration form and the user it creates on the server, and the skip count. They also cover the
 * station picker that appears when the NoBrandStation shadow reports no brand station, with its
 * genre tabs, search, letter index and local grouping by distance. The last test runs its own stub
 * server on a temporary copy of the data to switch the store version between two starts. rows
 * renders the picker's list for the comparisons.
 */
package com.calravel.jobs.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AddStationActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.pra.registration.app.RegistrationActivity;
import com.calravel.rbm.data.Station;
import com.calravel.jobs.Backend;
import com.calravel.jobs.Nav;
import com.calravel.start.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

/** The start of the app: connection error, registration, and station choice when no station is set. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * With false the server stays down until a test calls start, which the connection error test
     * depends on.
     */
    @Rule
    public final Backend backend = new Backend(false);
    private final AppDriver driver = new AppDriver(null, false);

    @Test
    @Config(instrumentedPackages = "com.calravel.jobs.start.offline")   // own sandbox: no tile timers of other tests
    public void connectionErrorOffersRetryThatGoesOnOnceTheServerIsUp() throws Exception {
        driver.launch(InitialActivity.class);   // no server yet: station loading fails 5 times
        // The error dialog must offer Retry within 60 s, and then also Exit.
        assertTrue(driver.texts().toString(), Nav.until(driver, 60_000, () -> driver.texts().contains("Retry")));
        assertTrue(driver.texts().toString(), driver.texts().contains("Exit"));

        backend.start();
        // The positive button is Retry; with the server now up, the start continues to
        // registration.
        driver.step("dialog positive");
        assertTrue(Nav.until(driver, 30_000, () -> driver.top() instanceof RegistrationActivity));
    }

    @Test
    public void signUpRefusesAnEmptyOrMalformedEmailAndCreatesTheUserOnTheServer() throws Exception {
        backend.start();
        // With no user stored, the first activity to settle is the registration form.
        Activity form = driver.launch(InitialActivity.class);
        assertEquals(RegistrationActivity.class, form.getClass());
        TextView email = form.findViewById(R.id.email);
        driver.step("type first_name Ann");
        driver.step("type password secret1");
        // An empty address and one without a dot in its domain must both be refused.
        for (String bad : new String[]{"", "ann@example"}) {
            // The error is cleared first so the check sees the error set by this round, not the
            // last one.
            email.setError(null);
            driver.step("type email " + bad);
            driver.step("tap login");
            // The form stays on top after a refused address.
            assertSame(form, driver.top());
            assertEquals(form.getString(R.string.registration__error_invalid_email), String.valueOf(email.getError()));
        }

        driver.step("type email ann@example.com");
        driver.step("tap login");
        assertFalse(driver.top() instanceof RegistrationActivity);

        // The server must then return the new user to a GET with basic credentials for the address
        // and password that were typed.
        HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:8089/user.xml").openConnection();
        get.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("ann@example.com:secret1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, get.getResponseCode());
        try (InputStream in = get.getInputStream()) {
            // The \A delimiter makes the first token the whole response body.
            String user = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(user, user.contains("Ann"));
        }
    }

    @Test
    public void skipCountsTowardTheSkipLimit() throws Exception {
        backend.start();
        driver.launch(InitialActivity.class);
        driver.step("tap Skip");
        assertFalse(driver.top() instanceof RegistrationActivity);
        // One Skip is stored as a count of 1 under registration.skipCount in the settings
        // preferences.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getInt("registration.skipCount", 0));
    }

    @Test
    @Config(shadows = NoBrandStation.class, instrumentedPackages = "com.calravel.pra.initialization")
    public void withoutAStationThePickerListsTheServersStationsAndStoresTheChoice() throws Exception {
        backend.start();
        driver.launch(InitialActivity.class);
        // Waits up to 20 s for the choose station button to become visible.
        assertTrue(Nav.until(driver, 20_000, () -> driver.top().findViewById(R.id.selectFavoriteButton).isShown()));
        driver.step("tap selectFavoriteButton");
        Activity picker = driver.top();
        assertEquals(AddStationActivity.class, picker.getClass());

        ListView list = picker.findViewById(R.id.list);
        // Unfiltered, the list shows state headings and stations sorted together.
        assertEquals("[IL, KMUS Music 98.5, NY, WNWS News 90.1, WPBS Classical, WPBS Members, WPBS Public Media]", rows(list));
        // Each genre tab keeps only its stations and their state headings.
        driver.step("tap News/Talk");
        assertEquals("[NY, WNWS News 90.1]", rows(list));
        driver.step("tap Music");
        assertEquals("[IL, KMUS Music 98.5]", rows(list));
        driver.step("tap All");

        // the search box filters the current list
        SearchView search = (SearchView) Shadows.shadowOf(picker).getOptionsMenu().getItem(0).getActionView();
        search.setQuery("jazz", false);
        driver.settle(2_000);
        assertEquals("[KMUS Music 98.5]", rows(list));
        Shadows.shadowOf(picker).getOptionsMenu().getItem(0).collapseActionView();
        driver.settle(2_000);

        // the A-Z index jumps to the state heading of the letter touched ("N": NY after IL's 1 station)
        android.view.View index = picker.findViewById(R.id.sideIndex);
        // Touches the middle of the band for N out of 26 equal letter bands: the height times 13.5
        // over 26, so for example 270 px on a 520 px index.
        float y = index.getHeight() * ('N' - 'A' + 0.5f) / 26;
        long now = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        driver.settle(1_000);
        // Position 2 or later is past the IL heading and its one station, so it lies in NY.
        assertTrue(String.valueOf(list.getSelectedItemPosition()), list.getSelectedItemPosition() >= 2);   // in NY

        // Local asks for the location permission, then groups stations by distance (here: Chicago)
        LocationManager lm = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.88);
        here.setLongitude(-87.63);
        here.setTime(System.currentTimeMillis());
        // The GPS provider is switched on and gets a last known fix, so the local tab has a
        // location to group by.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        driver.step("tap Local");
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(picker).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The array is filled with zeros, which is PERMISSION_GRANTED, one for each requested
        // permission.
        int[] granted = new int[asked.requestedPermissions.length];
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        driver.settle(2_000);
        // Only the station within 100 miles of the fix is left, under its distance heading.
        assertEquals("[Within 100 miles, KMUS Music 98.5]", rows(list));

        driver.step("tap All");
        driver.step("choose 2");   // IL heading, KMUS
        // Choosing the station stores its id, 1002, and the start continues to registration.
        assertEquals(1002, App.getSettings().getStationId());
        assertTrue(Nav.until(driver, 20_000, () -> driver.top() instanceof RegistrationActivity));
        driver.step("tap Skip");
        driver.step("tap SKIP");
        assertEquals(MainActivity.class, driver.top().getClass());
    }

    /** The store page's version against the manifest's 1.0.0: the same offers nothing, a higher one the update. */
    @Test
    public void aHigherStoreVersionOffersTheUpdate() throws Exception {
        // The data are copied to a temporary directory so that writing the version file leaves the
        // stub originals untouched.
        Path from = Paths.get("stubs/data");
        Path data = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // walk yields each directory before its contents, and copying a directory makes it
                // empty, so the tree is rebuilt in order.
                Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // This test runs its own server on the temporary copy, on the same port the app expects.
        HttpServer server = stubserver.Main.start(8089, data.toFile());
        try {
            AppDriver first = Nav.start(false);
            String title = first.top().getString(R.string.update_checker_update_available_title);
            // At the same version, the update title must not appear within 5 s.
            assertFalse(Nav.until(first, 5_000, () -> first.texts().contains(title)));

            // Raising the store version above the manifest's makes the next start offer the
            // update.
            Files.write(data.resolve("shell/store-versions.properties"), "com.calravel=1.1.0\n".getBytes(StandardCharsets.UTF_8));
            AppDriver again = Nav.start(false);   // the app's next start
            assertTrue(Nav.texts(again), Nav.until(again, 10_000, () -> again.texts().contains(title)));
        } finally {
            // The server is stopped even when an assertion fails, so the port is free for later
            // tests.
            server.stop(0);
        }
    }

    /** The list's rows: headings as they are, stations by their display name. */
    private static String rows(ListView list) {
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Stations appear by display name; headings are taken as they are.
            rows.add(item instanceof Station ? ((Station) item).getDisplayName() : String.valueOf(item));
        }
        return rows.toString();
    }
}
