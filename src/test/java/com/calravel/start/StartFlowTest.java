/*
 * Runs the app's first start on Robolectric against a stub HTTP server on port 8089 fed from
 * stubs/data: it launches InitialActivity, skips the registration form and the tutorial, then
 * checks that MainActivity is on top and shows the server's first top story.
 */
package com.calravel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test; stopServer stops it with no wait, so the next test can bind
        // the same port.
        server = stubserver.Main.start(8089, new File("stubs/data"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void freshInstallReachesTheLiveScreenWithTheServersStation() {
        AppDriver driver = new AppDriver(null, false);
        driver.launch(InitialActivity.class);
        driver.step("tap Skip");      // registration form
        driver.step("tap SKIP");      // tutorial on first start
        assertEquals(MainActivity.class, driver.top().getClass());
        // On failure the message lists every text the driver found, not just the missing one.
        assertTrue(driver.texts().toString(), driver.texts().contains("WNWS Top Stories story 1"));
    }
}
