/*
 * Implements Triton for live streams with sideband ads. When full-screen companions are
 * configured, a playback URL is matched as a Triton URL and provisioned through the backend. A
 * session is then created and the URL is rewritten to point at the provisioned server.
 * SessionManagerImpl later calls getSidebandMetadata, requestVastData, extractHtmlSnippet and
 * assembleAdHtmlPage on the same instance. Shared state is the configuration, an HTTP client
 * without read timeout, and the listener id supplier.
 */
package com.calravel.pma.triton.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Supplier;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.calravel.App;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Suppliers;
import com.calravel.commons.stream.annimon.Sx;
import com.calravel.commons.xml.dom.Dom;
import com.calravel.pma.triton.Triton;
import com.calravel.pma.triton.TritonLiveStreamUrlCheker;
import com.calravel.pma.triton.app.sse.Sse;
import com.calravel.utils.LogUtils;

import io.reactivex.Maybe;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TritonImpl implements Triton {
    public static final String QP_BANNERS = "banners";
    public static final String QP_SBMID = "sbmid";

    private static final String TAG = "TritonImpl";

    private final Triton.Configuration cfg;

    private final OkHttpClient httpClient;

    private final Context context;
    /**
     * Wraps loadListenerUuid, which queries Play services for the advertising id. The value is
     * requested through get() whenever a URL is prepared or composed.
     */
    private final Supplier<String> listenerUuid;

    private final Optional<SessionManager> sessionManager;

    public TritonImpl(Context context, Triton.Configuration cfg) {
        this.context = context;
        this.cfg = cfg;
        // Without displayFullScreenCompanion there is no session manager, so prepareLiveStreamUrl
        // only appends the uuid.
        this.sessionManager = cfg.displayFullScreenCompanion ? Optional.of(new SessionManagerImpl(this)) : Optional.empty();
        this.listenerUuid = Suppliers.memoize(this::loadListenerUuid);

        this.httpClient = newHttpClient();
    }

    @Override
    public Uri prepareLiveStreamUrl(Uri playbackUrl) {
        // The orElse argument is evaluated in every case, so listenerUuid.get() runs even when the
        // ad path succeeds. The fallback applies when the URL does not match, provisioning fails,
        // or there is no manager. For example, "...x.mp3?a=1" becomes
        // "...x.mp3?a=1&uuid=app:<guid>".
        return sessionManager().flatMap(sessionManager -> prepareUriForAds(sessionManager, playbackUrl))
                .orElse(appendUuid(playbackUrl, listenerUuid.get()));
    }

    @Override
    public Optional<LiveStreamUrl> parse(String playbackUrl) {
        return new TritonLiveStreamUrlCheker().parse(playbackUrl);
    }

    @Override
    public Optional<ProvisioningResponse> doProvisioningRequest(LiveStreamUrl liveStreamUrl) {
        // The backend URL carries the mount point unencoded, plus a fixed version and transports
        // value.
        String url = buildUrl(liveStreamUrl.mountPoint);
        Response response = null;

        try {
            // execute() returns the Response directly, so this method blocks on the network.
            response = Httpx.request(url).execute();

            // The body is closed by try-with-resources and the response again in finally. An
            // IOException or a null parse result both yield empty.
            try (ResponseBody responseBody = response.body()) {
                ProvisioningResponse provisioningResposne = ProvisioningResponseImpl.parse(responseBody.byteStream());
                return Optional.ofNullable(provisioningResposne);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != response) {
                response.close();
            }
        }

        return Optional.empty();
    }

    @Override
    public Uri composeStreamUrl(TritonSession session) {
        ProvisioningResponse provisioningResponse = session.provisioningResponse;

        String urlQuery = session.liveStreamUrl.urlQuery;
        if (urlQuery != null && urlQuery.startsWith("?")) {
            urlQuery = urlQuery.substring(1);
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme(provisioningResponse.serverProtocol)
                .encodedAuthority(provisioningResponse.serverIp + ":" + provisioningResponse.serverPort)
                .appendEncodedPath(provisioningResponse.mount + provisioningResponse.streamSuffix)
                .encodedQuery(urlQuery)
                .appendQueryParameter(QP_SBMID, session.uuid)
                .appendQueryParameter(QP_BANNERS, cfg.bannerFormats);

        Uri uri = builder.build();
        return appendUuid(uri, listenerUuid.get());
    }

    @Override
    public Maybe<SidebandMetadata> getSidebandMetadata(TritonSession session) {
        ProvisioningResponse provisioningResponse = session.provisioningResponse;

        // Unlike the stream URL, the path here goes through appendPath, so the builder encodes
        // mount plus metadataSuffix.
        Uri sbmUri = new Uri.Builder()
                .scheme(provisioningResponse.serverProtocol)
                .encodedAuthority(provisioningResponse.serverIp + ":" + provisioningResponse.serverPort)
                .appendPath(provisioningResponse.mount + provisioningResponse.metadataSuffix)
                .appendQueryParameter(QP_SBMID, session.uuid)
                .appendQueryParameter(QP_BANNERS, cfg.bannerFormats)
                .build();

        String sbmUrl = sbmUri.toString();
        Log.d(TAG, "getSidebandMetadata() sbmUri = " + sbmUrl);

        // Each SSE event is parsed, events that give no metadata are dropped, and firstElement
        // completes the Maybe with the first real one. One startSession therefore yields at most
        // one ad. Gson returns null for empty data, and that case is filtered out. Malformed JSON
        // throws and errors the Maybe.
        return new Sse.RxSse(this.httpClient).connectTo(sbmUrl)
                .map(this::parseSidebandMetadata)
                .filter(Optional::isPresent)
                .map(Optional::orElseThrow)
                .firstElement();
    }

    private OkHttpClient newHttpClient() {
        // A read timeout of 0 disables it in OkHttp. This is needed because the SSE connection
        // stays open between events. The VAST request also uses this client.
        return Httpx.getClient().newBuilder()
                .readTimeout(0, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public Optional<SessionManager> sessionManager() {
        return sessionManager;
    }

    private Optional<Uri> prepareUriForAds(SessionManager sessionManager, Uri playbackUrl) {
        // Clearing first means a failure in the chain below leaves no session, so startSession
        // then does nothing.
        sessionManager.clearSession();

        return parse(playbackUrl.toString())
                .custom(Sx.zipFlatMap(this::doProvisioningRequest)) // -> Optional<Tuple2<LiveStreamUrl, ProvisioningResponse>>
                .map(t2 -> sessionManager.createSession(t2.first, t2.second, cfg.bannerFormats))
                .map(this::composeStreamUrl);
    }

    private String loadListenerUuid() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            LogUtils.w(TAG, e);
        } catch (GooglePlayServicesRepairableException e) {
            LogUtils.w(TAG, e);
        } catch (GooglePlayServicesNotAvailableException e) {
            LogUtils.i(TAG, "Google Play services is not available entirely", e);
        }

        // The advertising id is used only when it was obtained and tracking is not limited. Every
        // exception above leaves adInfo null and falls back to "app:" plus the app GUID.
        boolean advertisingEnabled = (null != adInfo) && !adInfo.isLimitAdTrackingEnabled();
        if (advertisingEnabled) {
            return "gaid:" + adInfo.getId();
        } else {
            return "app:" + App.ctx().getGuid();
        }
    }

    /**
     * Appends "uuid=" plus the value as already-encoded text, after any existing query. "a=1"
     * becomes "a=1&uuid=gaid:X", and with no query the result is just "uuid=gaid:X".
     */
    private Uri appendUuid(Uri playbackUrl, String uuid) {
        String uuidQuery = "uuid=" + uuid;
        String encodedQuery = playbackUrl.getEncodedQuery();
        if (!LangUtils.isEmpty(encodedQuery)) {
            encodedQuery += "&" + uuidQuery;
        } else {
            encodedQuery = uuidQuery;
        }
        return  playbackUrl.buildUpon().encodedQuery(encodedQuery).build();
    }

    private Optional<SidebandMetadata> parseSidebandMetadata(Sse.MessageEvent event) {
        Log.d(TAG, "parseSidebandMetadata:" + event);
        Gson gson = new Gson();
        SidebandMetadata sbmeta = gson.fromJson(event.data, SidebandMetadata.class);
        return Optional.ofNullable(sbmeta);
    }

    private static String buildUrl(String mountPoint) {
        return com.calravel.BuildConfig.BACKEND_URL + "/api/livestream?mount=" + mountPoint + "&version=1.9&transports=http";
    }

    public Configuration getCfg() {
        return cfg;
    }

    /**
     * Blocking call to the ad_vast_url from the metadata. The whole body is read into a string.
     */
    String requestVastData(SidebandMetadata metadata) throws IOException {
        Request request = new Request.Builder()
                .url(metadata.parameters.ad_vast_url)
                .build();

        Response response = httpClient.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Returns the text of the first companion HTMLResource, or an empty string when the VAST has
     * none.
     */
    String extractHtmlSnippet(String vastData) throws XPathException, SAXException, ParserConfigurationException, IOException {
        return Dom.with().input(vastData).parseWithXpath(TritonImpl::parseVastResponse);
    }

    /**
     * cfg.adHtmlPage supplies the template text, which is compiled on every call. The snippet is
     * the template's whole context, so the template refers to it as the current object.
     */
    String assembleAdHtmlPage(String snippet) throws IOException {
        String fullPage = cfg.adHtmlPage.get();

        Template template = Mustache.compiler().compile(fullPage);

        return template.execute(snippet);
    }

    private static final String XPATH_CS_HTML_RESOURCE = "//CompanionAds/Companion/HTMLResource";

    /**
     * The leading "//" finds CompanionAds anywhere in the VAST document.
     */
    private static String parseVastResponse(Document document, XPath xPath) throws XPathExpressionException {
        return xPath.evaluate(XPATH_CS_HTML_RESOURCE, document);
    }
}
