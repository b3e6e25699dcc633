package com.calravel.jobs;

import android.content.SharedPreferences;

import com.calravel.configuration.SettingsProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;

/**
 * Each test is a fresh install against the stand-in backend on 8089. The app keeps process-wide
 * singletons (SettingsProvider's preferences, AlarmManagerContext, the image loader) and Timers (tile rotation,
 * daily updates) for the life of its process; Robolectric makes a new application per test, so
 * they are cleared here when a test ends its "process".
 */
public class Backend extends ExternalResource {

    private final boolean startNow;
    private HttpServer server;

    /** The server runs for the whole test. */
    public Backend() {
        this(true);
    }

    /** With false, the test starts the server itself ({@link #start()}). */
    public Backend(boolean startNow) {
        this.startNow = startNow;
    }

    @Override
    protected void before() throws Throwable {
        clearSettings();
        if (startNow) start();
    }

    /** Starts the server; waits while another run still holds the port. */
    public void start() throws Exception {
        for (int i = 0; ; i++) {
            try {
                server = stubserver.Main.start(8089, new File("stubs/data"));
                return;
            } catch (BindException e) {
                if (i > 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @Override
    protected void after() {
        if (server != null) server.stop(0);
        cancelTimers();
        ReflectionHelpers.setStaticField(com.calravel.pma.alarm.app.AlarmManagerContext.class, "instance", null);
        com.nostra13.universalimageloader.core.ImageLoader images = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (images.isInited()) images.destroy();   // its caches are the old install's
        clearSettings();
    }

    private static void clearSettings() {
        try {
            Field preferences = SettingsProvider.class.getDeclaredField("preferences");
            preferences.setAccessible(true);
            ((SharedPreferences) preferences.get(SettingsProvider.getInstance())).edit().clear().commit();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does what Timer.cancel does, for every Timer thread of the process. */
    private static void cancelTimers() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
            try {
                Field queueField = t.getClass().getDeclaredField("queue");
                queueField.setAccessible(true);
                Object queue = queueField.get(t);
                Field open = t.getClass().getDeclaredField("newTasksMayBeScheduled");
                open.setAccessible(true);
                synchronized (queue) {
                    open.setBoolean(t, false);
                    java.lang.reflect.Method clear = queue.getClass().getDeclaredMethod("clear");
                    clear.setAccessible(true);
                    clear.invoke(queue);
                    queue.notify();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
