/*
 * Keeps the single current ad session for TritonImpl. prepareLiveStreamUrl creates that session,
 * or clears it when preparation fails. startSession waits on an io thread for the first sideband
 * metadata and builds the ad HTML for it. It then hands both to the listener on the main thread.
 * stopSession disposes that subscription.
 */
package com.calravel.pma.triton.app;

import com.calravel.commons.func.Tuple;
import com.calravel.commons.func.Tuple2;
import com.calravel.pma.triton.Triton;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

import org.xml.sax.SAXException;

class SessionManagerImpl extends Triton.SessionManager {
    private final TritonImpl triton;

    private Triton.TritonSession session;

    private Disposable subscribe;
    private Triton.OnSidebandMetadataReceiveListner listener;

    public SessionManagerImpl(TritonImpl triton) {
        this.triton = triton;
    }

    @Override
    public void clearSession() {
        this.session = null;
    }

    @Override
    public void startSession() {
        // With no session, for example after clearSession or when the URL was not a Triton stream,
        // nothing is subscribed.
        if (null == session) {
            return;
        }

        // The listener field is read only when a result arrives, so setSessionListener must have
        // been called by then. Errors from the SSE connection or from building the HTML end up in
        // printStackTrace.
        this.subscribe = getStreamSidebandAd(session).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        t2 -> t2.run(listener::onSidebandMetadataReceive),
                        Throwable::printStackTrace
                );
    }

    @Override
    public void stopSession() {
        // Does nothing if startSession never subscribed or the subscription is already disposed.
        if (null != subscribe && !subscribe.isDisposed()) {
            subscribe.dispose();
        }
    }

    @Override
    public void setSessionListener(Triton.OnSidebandMetadataReceiveListner listener) {
        this.listener = listener;
    }

    @Override
    public Triton.TritonSession createSession(Triton.LiveStreamUrl liveStreamUrl, Triton.ProvisioningResponse provisioningResponse, String bannerFormats) {
        Triton.TritonSession session = new Triton.TritonSession();
        session.liveStreamUrl = liveStreamUrl;
        session.provisioningResponse = provisioningResponse;
        // The uuid is sent as the sbmid parameter in both the stream URL and the sideband URL,
        // which ties the two requests together. ENGLISH keeps lowercasing independent of the
        // device locale.
        session.uuid = UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH);

        // Stored so startSession can use it. Only the most recently created session is kept.
        this.session = session;
        return session;
    }

    /**
     * adHtml runs inside map on the io scheduler. A checked exception from it turns the Maybe into
     * an error.
     */
    private Maybe<Tuple2<Triton.SidebandMetadata, String>> getStreamSidebandAd(Triton.TritonSession session) {
        return triton.getSidebandMetadata(session).map(sbm -> Tuple.of(sbm, adHtml((sbm))));
    }

    /**
     * Runs in order: download the VAST document from the metadata's ad URL, extract the companion
     * HTML, then fill it into the configured page template.
     */
    private String adHtml(Triton.SidebandMetadata sbmeta) throws IOException, XPathException, SAXException, ParserConfigurationException {
        String vastData = triton.requestVastData(sbmeta);
        String snippet = triton.extractHtmlSnippet(vastData);
        return triton.assembleAdHtmlPage(snippet);
    }



}
