/*
 * Decides whether Cast can be used and hands out the shared CastContext when it can.
 * getCastContext returns empty for a null context, when Google Play services do not report
 * SUCCESS, or when making the context throws. isCastOk runs the same check against the application
 * instance.
 */
package com.calravel.player.remote.cast;

import android.content.Context;
import android.util.Log;

import com.annimon.stream.Optional;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calravel.commons.android.app.BaseApp;

/**
 * Cast is usable only where Google Play services are available and the Cast context can be made.
 */
public final class CastHelper {

    private static final String TAG = "CastHelper";

    private CastHelper() {
    }

    public static boolean isCastOk() {
        // Uses the application instance, so no activity context is needed.
        return getCastContext(BaseApp.getInstance()).isPresent();
    }

    public static Optional<CastContext> getCastContext(Context context) {
        if (context == null) {
            return Optional.empty();
        }
        try {
            // Checked before getSharedInstance, so the Cast context is not requested on devices
            // without usable Play services.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                return Optional.empty();
            }
            return Optional.of(CastContext.getSharedInstance(context));
        } catch (RuntimeException e) {
            Log.w(TAG, "Cast context is not available", e);
            return Optional.empty();
        }
    }
}
