package com.calravel.start;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The system's part that Robolectric leaves out: the metadata that a media session sets (its title, subtitle and art)
 * is held for the session and handed to each controller of it (the media notification's).
 */
public class SessionMetadata {

    private static final Map<MediaSession.Token, MediaMetadata> held = new ConcurrentHashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            if (metadata == null) {
                held.remove(session.getSessionToken());
            } else {
                held.put(session.getSessionToken(), metadata);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            MediaMetadata metadata = held.get(controller.getSessionToken());
            return metadata != null ? metadata : super.getMetadata();
        }
    }
}
