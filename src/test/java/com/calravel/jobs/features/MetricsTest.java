/*
 * Checks that opening News gets reported to the backend. The test starts logged in, opens the News
 * menu and waits, then reads back the metrics the Backend rule's server received over plain HTTP
 * and expects the News selection event among them.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertTrue;

import com.calravel.jobs.Nav;
import com.calravel.jobs.Backend;
import com.calravel.start.AppDriver;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** A user action (opening News) reaches the backend's metrics endpoint (sendRbmMetrics is on). */
@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @Rule
    public final Backend backend = new Backend();

    @Test
    public void openingNewsIsPostedToTheMetricsEndpoint() throws Exception {
        AppDriver d = Nav.startLoggedIn(false);
        Nav.menu(d, "News");
        // The settle gives the app time to post its metrics before the endpoint is read.
        d.settle(3000);
        String metrics = received();
        assertTrue(metrics, metrics.contains("SelectStationNews"));
    }

    private static String received() throws Exception {
        // Reads what the server has recorded. It uses Basic authentication: the Base64 of the
        // account and password joined by a colon, encoded as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089/user/metrics.xml").openConnection();
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("listener@example.com:secret1".getBytes(StandardCharsets.UTF_8)));
        // try-with-resources closes the stream. getInputStream throws an IOException on an error
        // status such as 401, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
