package com.calravel.start;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.calravel.activity.InitialActivity;
import com.calravel.jobs.Restart;
import com.calravel.jobs.playback.OutsideControlsTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * The app's start as a user runs it here: the stand-in backend on this machine, then the launcher
 * activity (with the extras given in -Dextras) under Robolectric, through the start flow and the
 * steps given in -Dsteps ("tap ID; choose N; menu ID|N|home; back; type ID TEXT; submit [ID];
 * dialog positive; time H:MM; drag TEXT TO TEXT; alarm; notification TEXT; widget [ID]; unplug; call; hang up;
 * assistant TEXT; reboot; cast; cast end; wait S"), with the device where -Dlocation says. Each screen's texts, toasts,
 * notifications and permission answers are printed and its picture written to
 * target/screens/. Run: mvn test -Dtest=AppStart -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The device's microphone; the system's routing of a media controller's play and pause (the notification's buttons)
// and of a session's metadata; the home screen's widget host; Google Play services, with the device's Google account
// and a Cast receiver on the network; Facebook's login and Graph host; the web engine.
@Config(shadows = {Microphone.class, OutsideControlsTest.SystemRoutedControls.class, SessionMetadata.Session.class,
        SessionMetadata.Controller.class, HomeScreen.class, PlayServices.class, CastReceiver.Framework.class,
        CastReceiver.Sessions.class, CastReceiver.Link.class, CastReceiver.CastLink.class, CastReceiver.Media.class,
        CastReceiver.Button.class, GoogleAccounts.Builder.class, GoogleAccounts.SignInApi.class, Facebook.Login.class,
        Facebook.Graph.class, Facebook.Connection.class, WebEngine.class},
        instrumentedPackages = {"com.google.android.gms", "com.facebook"})
public class AppStart {

    // The app's exit (its process ending) is refused and seen here.
    @Rule
    public final Restart exit = new Restart();

    @Test
    public void run() throws Exception {
        HttpServer server = stubserver.Main.start(Integer.parseInt(System.getProperty("port", "8089")), new File("stubs/data"));
        try {
            // The device's MediaPlayer (audio prerolls): each source plays for one second.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            // The display's frames come as the clock moves on (unpaused, each frame an animation asks for moves it ahead).
            ShadowChoreographer.setPaused(true);
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
            // The device knows where it is: its providers are on and have a fix (-Dlocation=LAT,LNG).
            String[] at = System.getProperty("location", "42.6526,-73.7562").split(",");
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(at[0].trim()));
            here.setLongitude(Double.parseDouble(at[1].trim()));
            here.setAccuracy(10);
            here.setTime(System.currentTimeMillis());
            ShadowLocationManager location = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
            location.setLocationEnabled(true);
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            location.simulateLocation(here);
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
                    try {
                        driver.step(step);
                    } catch (RuntimeException e) {
                        if (!exited(e)) throw e;
                        if (!driver.processEnded()) break;
                    }
                }
            }
        } finally {
            server.stop(0);
        }
    }

    private static boolean exited(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SecurityException && String.valueOf(t.getMessage()).startsWith("exit ")) return true;
        }
        return false;
    }
}
