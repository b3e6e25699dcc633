/*
 * Extracts an FCM notification's message id, title and body from an Intent's extras.
 * getFcmNotificationExtras returns an empty Optional when the intent is null, has no extras, or
 * lacks a google.message_id string. Otherwise it builds FcmNotificationExtras from the bundle.
 */
package com.calravel.messaging;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.Optional;

public class MessagingUtils {

    @NonNull
    public static Optional<FcmNotificationExtras> getFcmNotificationExtras(@Nullable Intent intent) {
        return Optional.ofNullable(intent)
                .map(Intent::getExtras)
                .filter(FcmNotificationExtras::isBundleValid)
                .map(FcmNotificationExtras::new);
    }

    public static final class FcmNotificationExtras {

        public static final String GOOGLE_MESSAGE_ID = "google.message_id";
        public static final String GCM_NOTIFICATION_TITLE = "gcm.notification.title";
        public static final String GCM_NOTIFICATION_BODY = "gcm.notification.body";

        /**
         * These are read with Bundle.getString, which gives null for a missing key. When built
         * through getFcmNotificationExtras, only id is sure to be non-null.
         */
        public final String id;
        public final String title;
        public final String body;

        FcmNotificationExtras(String id, String title, String body) {
            this.id = id;
            this.title = title;
            this.body = body;
        }

        FcmNotificationExtras(@NonNull Bundle bundle) {
            this(
                bundle.getString(GOOGLE_MESSAGE_ID),
                bundle.getString(GCM_NOTIFICATION_TITLE),
                bundle.getString(GCM_NOTIFICATION_BODY)
            );
        }

        public static boolean isBundleValid(@NonNull Bundle bundle) {
            // Only the message id is required; a bundle with no title or body still passes.
            return bundle.getString(GOOGLE_MESSAGE_ID) != null;
        }

    }

}
