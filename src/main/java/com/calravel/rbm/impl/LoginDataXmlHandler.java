/*
 * A SAX handler that collects the text of each element and, when an "authenticated" element ends,
 * sets the login data's authenticated flag from that text.
 */
package com.calravel.rbm.impl;

import com.calravel.rbm.data.LogingData;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the station member login reply: &lt;authenticated&gt;true&lt;/authenticated&gt; lets the
 * member in; anything else, or no such element, does not.
 */
public class LoginDataXmlHandler extends DefaultHandler {
    private final LogingData mLoginData = new LogingData();
    private final StringBuilder mText = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at every element start keeps only the text that follows the latest start tag,
        // so text from earlier elements does not leak in.
        mText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // A parser that is not namespace-aware can report an empty localName and give the name
        // only in qName.
        final String name = localName == null || localName.isEmpty() ? qName : localName;
        if ("authenticated".equals(name)) {
            // parseBoolean ignores case, so "TRUE" counts as true, while any other text, including
            // empty text, counts as false.
            mLoginData.setAuthenticated(Boolean.parseBoolean(mText.toString().trim()));
        }
    }

    public LogingData getLoginData() {
        return mLoginData;
    }
}
