/*
 * Tests Dom's parsing on a small VAST document. It covers a plain parse to a DOM, builder-style
 * parsing of a string or a byte stream with an XPath callback, and tryParseWithXpath, which holds
 * a failure instead of throwing it.
 */
package com.calravel.commons.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.NodeList;

public class DomTest {

    /**
     * The companion markup sits in CDATA, so a string XPath evaluation returns the text <b>ad</b>
     * rather than a b element.
     */
    private static final String VAST = "<VAST><Ad><Creatives><Creative><CompanionAds><Companion>"
            + "<HTMLResource><![CDATA[<b>ad</b>]]></HTMLResource></Companion></CompanionAds>"
            + "</Creative></Creatives></Ad></VAST>";

    @Test
    public void parseDocGivesRootElement() throws Exception {
        assertEquals("VAST", Dom.parseDoc(VAST).getDocumentElement().getTagName());
    }

    @Test
    public void parseWithXpathReadsStringAndStream() throws Exception {
        assertEquals("<b>ad</b>", Dom.with().input(VAST)
                .parseWithXpath((doc, xp) -> (String) xp.evaluate("//CompanionAds/Companion/HTMLResource", doc)));
        // NODESET asks XPath for a NodeList instead of a string; the document holds exactly one
        // Ad.
        final NodeList ads = Dom.with().input(new ByteArrayInputStream(VAST.getBytes(StandardCharsets.UTF_8)))
                .parseWithXpath((doc, xp) -> (NodeList) xp.evaluate("//Ad", doc, XPathConstants.NODESET));
        assertEquals(1, ads.getLength());
    }

    @Test
    public void tryParseWithXpathHoldsFailures() {
        // The unclosed input cannot parse. The failure is held as an exception, and getOrElse
        // falls back to null.
        assertNotNull(Dom.with().input("<broken").tryParseWithXpath((doc, xp) -> "x").getException());
        assertNull(Dom.with().input("<broken").tryParseWithXpath((doc, xp) -> "x").getOrElse((String) null));
    }
}
