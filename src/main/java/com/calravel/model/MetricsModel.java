/*
 * Declares the metrics operations the app calls. These cover screen names, menu, tab and segment
 * selections, new-device and notification availability checks, and media playback. Playback is
 * tracked through a MediaSessionManager that starts live, on-demand and video sessions for an
 * activity and then resumes, pauses and stops them. MediaSession lists the state changes one
 * session can report.
 */
package com.calravel.model;

import android.content.Context;

import com.annimon.stream.function.LongSupplier;
import com.calravel.pra.metrics.google.Analytics;
import com.calravel.rbm.data.Segment;

public interface MetricsModel {

    interface MediaSession {
        void start();
        void stop();
        void pause();
        void resume();
        void noChange();
    }

    interface MediaSessionManager {
        void playLive(Object activity, int streamId);
        void playOnDemand(Object activity, Segment segment);
        /**
         * The position is a supplier so it can be read when needed rather than when playback starts.
         */
        void playVideo(Object activity, String videoTitle, LongSupplier positionSupplier);
        void resume(Object activity);
        void pause(Object activity);
        void stop(Object activity);
    }

    void setScreenName(Context context, String screenName);
    void notificationAvailabilityCheck();

    void selectMenuLive();
    void selectMenuOnDemand();

    void selectTabOnDemand(int stationId);
    void selectTabLive(int stationId);
    void openSegment(Segment segment, String localizedShowname);

    MediaSessionManager sessions();

    Analytics analytics();

    void newDevice();

}
