package com.calravel.start;

import android.content.Intent;

import com.calravel.activity.InitialActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The app's start as a user runs it here: the stand-in backend on this machine, then the launcher
 * activity (with the extras given in -Dextras) under Robolectric, through the start flow and the
 * steps given in -Dsteps ("tap ID; choose N; menu ID|N|home; back; type ID TEXT; submit [ID];
 * dialog positive; wait S"). Each screen's texts are printed and its picture written to
 * target/screens/. Run: mvn test -Dtest=AppStart -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        HttpServer server = stubserver.Main.start(Integer.parseInt(System.getProperty("port", "8089")), new File("stubs/data"));
        try {
            // The device's MediaPlayer (audio prerolls): each source plays for one second.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            AppDriver driver = new AppDriver(new File("target/screens"), true);
            // The launcher's extras, as a notification's tap gives them: -Dextras="KEY=VALUE; ..."
            Intent launcher = new Intent(Intent.ACTION_MAIN);
            for (String extra : System.getProperty("extras", "").split(";")) {
                String[] pair = extra.split("=", 2);
                if (pair.length == 2) launcher.putExtra(pair[0].trim(), pair[1].trim());
            }
            driver.launch(InitialActivity.class, launcher);
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    System.out.println("-> " + step.trim());
                    driver.step(step);
                }
            }
        } finally {
            server.stop(0);
        }
    }
}
