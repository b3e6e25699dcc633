package com.calravel.commons.android.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.lang.LangUtils;

import java.util.List;

import io.reactivex.Observable;

/**
 * Device location from the platform LocationManager. Needs a location permission; without one the
 * observable fails with a SecurityException.
 */
public final class LocationProvider {

    private static final long MIN_TIME_MS = 1000L;

    private static volatile Location sLast;

    private LocationProvider() {
    }

    /**
     * Emits the newest last-known location (if any), then each update from the enabled
     * providers, until disposed. Fails when no provider is enabled.
     */
    @SuppressLint("MissingPermission")
    public static Observable<Location> locations(Context context) {
        final Context app = context.getApplicationContext();
        return Observable.create(emitter -> {
            final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            final List<String> providers = lm.getProviders(true);
            providers.remove(LocationManager.PASSIVE_PROVIDER);
            if (providers.isEmpty()) {
                throw LangUtils.error("No location provider enabled");
            }
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sLast = location;
                    emitter.onNext(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            emitter.setCancellable(() -> lm.removeUpdates(listener));
            final Location last = newestKnown(lm);
            if (last != null) {
                sLast = last;
                emitter.onNext(last);
            }
            for (String provider : providers) {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, 0f, listener, Looper.getMainLooper());
            }
        });
    }

    /**
     * The newest location known to the platform or seen here, null when there is none or no
     * permission.
     */
    @Nullable
    public static Location getLastKnown() {
        Location known = null;
        try {
            known = newestKnown((LocationManager) Ctx.get().getSystemService(Context.LOCATION_SERVICE));
        } catch (SecurityException e) {
            // no permission: only what was seen here
        }
        return newer(known, sLast);
    }

    @SuppressLint("MissingPermission")
    private static Location newestKnown(LocationManager lm) {
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            newest = newer(newest, lm.getLastKnownLocation(provider));
        }
        return newest;
    }

    private static Location newer(Location a, Location b) {
        if (a == null) {
            return b;
        }
        return b == null || a.getTime() >= b.getTime() ? a : b;
    }
}
