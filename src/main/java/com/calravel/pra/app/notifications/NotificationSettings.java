package com.calravel.pra.app.notifications;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.calravel.commons.android.app.Permissions;

/**
 * Asks for the notification permission where the system requires one (Android 13 and later).
 * A permission the user already refused is not asked for again.
 */
public final class NotificationSettings {
    private static final String TAG = "NotificationSettings";

    private NotificationSettings() {
    }

    public static void checkDeviceNotificationSettings(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        Permissions.askFor(Manifest.permission.POST_NOTIFICATIONS)
                .on(activity)
                .subscribe(() -> Log.d(TAG, "notifications allowed"),
                        e -> Log.i(TAG, "notifications not allowed: " + e.getMessage()));
    }
}
