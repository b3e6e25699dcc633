/*
 * Static helpers around Google Play services and Firebase. They check whether Play services is
 * usable, look up the Google API key from a string resource found by name, expose Firebase
 * Analytics and forward exceptions to Crashlytics. Both resource lookups use getIdentifier, which
 * returns 0 when no string of that name exists; that 0 marks a key as absent. The API key comes
 * from a memoized supplier, and the crash reporting flag is cached in a static field, so both
 * lookups happen once.
 */
package com.calravel.messaging;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Supplier;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calravel.App;
import com.calravel.commons.stream.annimon.Suppliers;

@SuppressWarnings("Guava")
public final class GoogleServices {

    private static final String TAG = "GoogleServices";

    @Nullable
    private static Boolean sCrashReportingEnabled = null;

    @NonNull
    private static final Supplier<Optional<String>> GOOGLE_API_KEY_SUPPLIER = Suppliers.memoize(() -> getGoogleApiKey(App.ctx()));

    public static void reportCrash(Throwable t) {
        // The exception is logged locally whether or not it is sent.
        Log.w(TAG, "Reporting issue...", t);
        if (isCrashReportingEnabled()) {
            Log.i(TAG, "...reporting enabled");
            Crashlytics.logException(t);
        } else {
            Log.i(TAG, "...reporting disabled");
        }
    }

    public static boolean isAvailable() {
        // Needs both a SUCCESS result from Play services and a google_api_key string resource.
        return isApiAvailable() && GOOGLE_API_KEY_SUPPLIER.get().isPresent();
    }

    public static boolean isApiAvailable() {
        // Any result other than SUCCESS counts as unavailable, including missing or outdated
        // services.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.ctx()) == ConnectionResult.SUCCESS;
    }

    @NonNull
    public static FirebaseAnalytics analytic() {
        return FirebaseAnalytics.getInstance(App.ctx());
    }

    @NonNull
    public static Optional<String> getGoogleApiKey() {
        return GOOGLE_API_KEY_SUPPLIER.get();
    }

    private static boolean isCrashReportingEnabled() {
        if (sCrashReportingEnabled != null) {
            return sCrashReportingEnabled;
        }

        // Only whether the resource exists matters; its string value is never read.
        sCrashReportingEnabled = getGoogleCrashReportingApiKey(App.ctx()) != 0;
        return sCrashReportingEnabled;
    }

    @NonNull
    private static Optional<String> getGoogleApiKey(@NonNull Context context) {
        final int googleApiKeyResId = getGoogleApiKeyResId(context);
        // Id 0 means no string named google_api_key exists, which gives an empty Optional.
        return googleApiKeyResId == 0 ? Optional.empty() : Optional.of(context.getResources().getString(googleApiKeyResId));
    }

    private static int getGoogleApiKeyResId(@NonNull Context context) {
        return getStringResId(context, "google_api_key");
    }

    private static int getGoogleCrashReportingApiKey(@NonNull Context context) {
        return getStringResId(context, "google_crash_reporting_api_key");
    }

    private static int getStringResId(@NonNull Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

}
