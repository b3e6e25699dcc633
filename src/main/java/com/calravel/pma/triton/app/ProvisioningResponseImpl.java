/*
 * Reads an XML provisioning reply into a Triton.ProvisioningResponse. The public parse hands the
 * stream to Dom, with the private parse as the XPath callback. It prints any exception and returns
 * null in its place. The private parse selects the first mountpoint whose status code is 200 and
 * whose sse-sideband is enabled. It then reads every other value relative to that node.
 */
package com.calravel.pma.triton.app;

import com.calravel.commons.xml.dom.Dom;
import com.calravel.pma.triton.Triton;

import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class ProvisioningResponseImpl {
    /**
     * Evaluated as NODE, so if several mountpoints qualify, only the first in document order is
     * used.
     */
    private static final String XPATH_MOUNTPOINT = "/live_stream_config/mountpoints/mountpoint[./status/status-code='200' and ./metadata/sse-sideband/@enabled='true']";
    private static final String XPATH_MP_SERVER_IP = "./servers/server/ip";
    private static final String XPATH_MP_SERVER_PORT = "./servers/server/ports/port";
    private static final String XPATH_MP_SERVER_TYPE = "./servers/server/ports/port/@type";
    private static final String XPATH_MP_MOUNT = "./mount";
    private static final String XPATH_MP_STREAMSUFFIX = "./metadata/sse-sideband/@streamSuffix";
    private static final String XPATH_MP_METADATASUFFIX = "./metadata/sse-sideband/@metadataSuffix";

    /**
     * Returns null both when parsing fails and when no mountpoint qualifies. TritonImpl wraps the
     * result in Optional.ofNullable to cover both cases.
     */
    public static Triton.ProvisioningResponse parse(InputStream inputStream) {
        return Dom.with().input(inputStream).tryParseWithXpath(ProvisioningResponseImpl::parse)
                .ifException(Throwable::printStackTrace).getOrElse((Triton.ProvisioningResponse) null);
    }

    private static Triton.ProvisioningResponse parse(Document document, XPath xPath) throws XPathExpressionException {
        Triton.ProvisioningResponse response = new Triton.ProvisioningResponse();

        // If no mountpoint matches this is null, and no response is returned.
        Object mountpoint = xPath.evaluate(XPATH_MOUNTPOINT, document, XPathConstants.NODE);
        if (mountpoint == null) {
            return null;
        }
        // The string form of evaluate returns an empty string, not null, when an attribute or
        // element is absent. These fields can therefore be empty but are not null.
        response.metadataSuffix = xPath.evaluate(XPATH_MP_METADATASUFFIX, mountpoint);
        response.streamSuffix = xPath.evaluate(XPATH_MP_STREAMSUFFIX, mountpoint);
        // With several servers or ports, the string conversion takes the first matching node. So
        // serverIp, serverPort and serverProtocol all describe the first entry.
        response.serverIp = xPath.evaluate(XPATH_MP_SERVER_IP, mountpoint);
        response.serverPort = xPath.evaluate(XPATH_MP_SERVER_PORT, mountpoint);
        response.serverProtocol = xPath.evaluate(XPATH_MP_SERVER_TYPE, mountpoint);
        response.mount = xPath.evaluate(XPATH_MP_MOUNT, mountpoint);

        return response;
    }

}
