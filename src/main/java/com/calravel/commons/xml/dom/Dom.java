/*
 * Turns XML text or a stream into a W3C Document and lets a caller read that Document with an
 * XPath through a small builder. The two parseDoc overloads both end in parse, which builds a new
 * default DocumentBuilderFactory and builder on every call, so no parser state is shared between
 * calls. with() returns a Builder, input() picks the source, and parseWithXpath parses it and
 * hands the Document plus a new XPath to the callback. tryParseWithXpath runs the same path but
 * returns failures inside an Exceptional instead of throwing them.
 */
package com.calravel.commons.xml.dom;

import com.annimon.stream.Exceptional;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * W3C DOM parsing helpers.
 */
public final class Dom {

    /**
     * Only static helpers and the nested types are used, so the class is never instantiated.
     */
    private Dom() {
    }

    public static Document parseDoc(String xml) throws ParserConfigurationException, SAXException, IOException {
        // The string is encoded to UTF-8 bytes before parsing, and a null string throws
        // NullPointerException from getBytes.
        return parse(new InputSource(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")))));
    }

    public static Document parseDoc(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        return parse(new InputSource(in));
    }

    private static Document parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
        // A default factory is not namespace-aware, so elements are matched by their prefixed
        // names.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
    }

    public static Builder with() {
        return new Builder();
    }

    /**
     * Reads a parsed document with an XPath.
     */
    public interface XpathFn<R> {
        /**
         * XPathExpressionException is the only checked exception the callback may throw; parse
         * errors come from the builder itself.
         */
        R apply(Document document, XPath xPath) throws XPathExpressionException;
    }

    public static class Builder {
        /**
         * After any input call at most one of these two fields is non-null, and both are null
         * until one is called.
         */
        private InputStream mInput;
        private String mInputString;

        Builder() {
        }

        public Builder input(InputStream in) {
            mInput = in;
            // Clearing the other source means the last input call decides what gets parsed.
            mInputString = null;
            return this;
        }

        public Builder input(String xml) {
            mInputString = xml;
            mInput = null;
            return this;
        }

        public <R> R parseWithXpath(XpathFn<R> fn) throws XPathException, SAXException, ParserConfigurationException, IOException {
            // A string source wins whenever it is set; with no input set at all, the stream branch
            // runs with a null stream.
            final Document document = mInputString != null ? parseDoc(mInputString) : parseDoc(mInput);
            return fn.apply(document, XPathFactory.newInstance().newXPath());
        }

        /**
         * Like parseWithXpath, with any failure held in the Exceptional.
         */
        public <R> Exceptional<R> tryParseWithXpath(final XpathFn<R> fn) {
            // Exceptional.of runs the parse immediately and keeps whatever it throws, so nothing
            // propagates from here.
            return Exceptional.of(() -> parseWithXpath(fn));
        }
    }
}
