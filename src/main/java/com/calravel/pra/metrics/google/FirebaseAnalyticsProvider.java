package com.calravel.pra.metrics.google;

import com.calravel.messaging.GoogleServices;

/**
 * Analytics sent to Firebase; without Google services every event is dropped.
 */
public class FirebaseAnalyticsProvider implements Analytics.Provider {

    @Override
    public Analytics get() {
        return new Dynamic(GoogleServices.isAvailable() ? GoogleServices.analytic() : null).get();
    }
}
