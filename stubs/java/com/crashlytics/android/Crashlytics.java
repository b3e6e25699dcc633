/*
 * Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves.
 * Only the member the app calls: logException writes the exception to the device log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
