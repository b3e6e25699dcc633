/*
 * Adapts the nine SessionManagerListener callbacks to two abstract events. A started or resumed
 * session calls onConnected. An ended or suspended session calls onDisconnected with the error or
 * suspend reason. The five callbacks for starting, ending, resuming and failed starts or resumes
 * do nothing, so a failed start or resume produces no event at all.
 */
package com.calravel.player.remote.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Reduces the Cast session events to connected (started or resumed) and disconnected (ended or
 * suspended, with the reason).
 */
public abstract class CastSessionManagerListener implements SessionManagerListener<CastSession> {

    public abstract void onConnected(CastSession session);

    public abstract void onDisconnected(CastSession session, int reason);

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        onConnected(session);
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        onConnected(session);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        // The end error code is passed on as the disconnect reason.
        onDisconnected(session, error);
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        // A suspension counts as a disconnect, and a later resume calls onConnected again.
        onDisconnected(session, reason);
    }

    /**
     * The transitional and failure callbacks below are left empty on purpose and report nothing to
     * subclasses.
     */
    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }
}
