/*
 * The method signatures chain a live stream through its steps: parse turns a playback URL string
 * into a LiveStreamUrl, doProvisioningRequest turns that into a ProvisioningResponse, and
 * SessionManager.createSession joins both into a TritonSession, which composeStreamUrl and
 * getSidebandMetadata take. Configuration, the URL parts, the provisioning response and the
 * session are plain public-field holders with no checks. Sideband events reach a listener set on
 * the session manager together with an ad HTML page.
 */
package com.calravel.pma.triton;

import android.net.Uri;

import com.annimon.stream.Optional;
import com.annimon.stream.function.ThrowableSupplier;

import io.reactivex.Maybe;

import java.io.IOException;

/**
 * Triton live streams: stream URL provisioning, listener ids and the sideband (SSE) ad metadata.
 */
public interface Triton {

    /**
     * The URL to play for a live stream URL: provisioned with a sideband session for Triton
     * streams, otherwise the same URL with the listener id.
     */
    Uri prepareLiveStreamUrl(Uri playbackUrl);

    Optional<LiveStreamUrl> parse(String playbackUrl);

    Optional<ProvisioningResponse> doProvisioningRequest(LiveStreamUrl liveStreamUrl);

    Uri composeStreamUrl(TritonSession session);

    Maybe<SidebandMetadata> getSidebandMetadata(TritonSession session);

    /**
     * Empty when an implementation offers no session manager, so callers check before starting,
     * stopping or clearing a session.
     */
    Optional<SessionManager> sessionManager();

    class Configuration {
        public boolean addLiveStreamUniqueId;
        public boolean displayFullScreenCompanion;
        public String bannerFormats;
        /**
         * Supplies the ad HTML page only when called, and may throw IOException at that point.
         */
        public ThrowableSupplier<String, IOException> adHtmlPage;
    }

    class LiveStreamUrl {
        public String baseUrl;
        public String mountPoint;
        public String fileExtension;
        public String urlQuery;
        public String urlFragment;
    }

    class ProvisioningResponse {
        public String metadataSuffix;
        public String streamSuffix;
        public String serverIp;
        public String serverPort;
        public String serverProtocol;
        public String mount;
    }

    class TritonSession {
        public LiveStreamUrl liveStreamUrl;
        public ProvisioningResponse provisioningResponse;
        /**
         * The session also carries the URL and provisioning response it was built from.
         */
        public String uuid;
    }

    /**
     * A sideband event (JSON).
     */
    class SidebandMetadata {
        public Parameters parameters;

        /**
         * Field names use underscores, unlike the rest of this file.
         */
        public static class Parameters {
            /**
             * Ad duration in ms.
             */
            public Integer cue_time_duration;
            public String ad_id;
            public String ad_vast_url;
        }
    }

    interface OnSidebandMetadataReceiveListner {
        void onSidebandMetadataReceive(SidebandMetadata sidebandMetadata, String adHtmlPage);
    }

    abstract class SessionManager {
        public abstract void clearSession();

        public abstract void startSession();

        public abstract void stopSession();

        public abstract void setSessionListener(OnSidebandMetadataReceiveListner listener);

        public abstract TritonSession createSession(LiveStreamUrl liveStreamUrl,
                                                    ProvisioningResponse provisioningResponse,
                                                    String bannerFormats);
    }
}
