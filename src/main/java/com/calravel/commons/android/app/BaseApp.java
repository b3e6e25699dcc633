/*
 * Application base class that records itself as a process-wide singleton, makes sure a persistent
 * install identifier exists, and initialises the time-zone library plus optional multidex and
 * leak-detection support. It also offers permission checks and helpers around the app-local
 * broadcast manager.
 */
package com.calravel.commons.android.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.calravel.commons.lang.Reflections;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.UUID;

public class BaseApp extends Application {

    private static final String TAG = "BaseApp";
    /**
     * Set in onCreate; null until the application object has been created.
     */
    private static BaseApp sInstance;
    private static final String GUID = "GUID";

    public static BaseApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        getGuid();

        AndroidThreeTen.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex is installed only when its class is present at runtime, which is checked by
        // reflection.
        if (hasMultiDex()) {
            MultiDex.install(this);
        }
    }

    /**
     * Returns true only inside the leak analyzer's separate process; otherwise installs the
     * watcher if none is active and returns false, including when the library is absent.
     */
    protected boolean installingLeakCanary() {
        if (hasLeakCanary()) {
            if (LeakCanary.isInAnalyzerProcess(this)) {
                return true;
            }

            if (LeakCanary.installedRefWatcher() == RefWatcher.DISABLED) {
                LeakCanary.install(this);
            }
        }

        return false;
    }

    /**
     * The identifier is a random UUID generated on first use and stored in default shared
     * preferences, so later calls and restarts return the same string.
     */
    public String getGuid() {
        String guid;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApp.this);
        if ((guid = prefs.getString(GUID, null)) == null) {
            guid = UUID.randomUUID().toString();
            // commit writes synchronously, so the value is stored before the identifier is
            // returned.
            prefs
                    .edit()
                    .putString(GUID, guid)
                    .commit();
        }

        return guid;
    }

    private static boolean hasLeakCanary() {
        return Reflections.isClassAvailable("com.squareup.leakcanary.LeakCanary");
    }

    public static boolean hasMultiDex() {
        return Reflections.isClassAvailable("androidx.multidex.MultiDex");
    }

    /**
     * Stops at the first permission that is not granted; an empty argument list yields true.
     */
    public boolean hasPermissions(String... permissions) {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();

        boolean allGranted = true;

        for (String p : permissions) {
            int status = pm.checkPermission(p, packageName);
            if (status != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        return allGranted;
    }

    /**
     * Receivers registered here only get broadcasts sent through sendLocalBroadcast within this
     * process and are removed with unregisterLocalReceiver.
     */
    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, filter);
    }

    public void registerLocalReceiver(BroadcastReceiver receiver, String action) {
        registerLocalReceiver(receiver, new IntentFilter(action));
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver);
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
