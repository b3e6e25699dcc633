/*
 * Helpers for walking an XmlPullParser. iterable exposes a run of sibling elements that share a
 * name as an Iterable that parses each one, and skip moves past the current element and all of its
 * descendants.
 */
package com.calravel.rbm.api.util;

import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import com.annimon.stream.function.ThrowableFunction;
import com.calravel.commons.lang.LangUtils;

import java.io.IOException;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlPullParsers {
    private static final String TAG = XmlPullParsers.class.getSimpleName();

    /**
     * Each iterator reads the same live parser, so the elements can be traversed once only.
     * hasNext only inspects the current event, so next must consume the element. Checked
     * exceptions are rethrown unchecked through LangUtils.throwUnchecked.
     */
    public static <T> Iterable<T> iterable(final XmlPullParser scanner, final String name, final ThrowableFunction<XmlPullParser, T, ?> parser) {
        return () -> new Iterator<T>() {
            @Override public boolean hasNext() {
                try {
                    // The name match ignores case; an end tag or any other event ends the
                    // iteration.
                    return scanner.getEventType() == START_TAG && name.equalsIgnoreCase(scanner.getName());
                } catch (XmlPullParserException e) {
                    LangUtils.throwUnchecked(e);
                    return false;
                }
            }

            @Override public T next() {
                try {
                    // The parser function must leave the scanner on the element's end tag. nextTag
                    // then lands on the next sibling's start tag or on the parent's end tag.
                    T item = parser.apply(scanner);
                    scanner.nextTag();
                    return item;
                } catch (Throwable e) {
                    return LangUtils.throwUnchecked(e);
                }
            }
        };
    }

    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != START_TAG) {
            throw new IllegalStateException();
        }
        // For example, at the start of <a><b/></a> depth goes to 2 at b's start, back to 1 at b's
        // end and to 0 at a's end, leaving the parser on </a>.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case START_TAG:
                    depth++;
                    break;
                case END_TAG:
                    depth--;
                    break;
            }
        }
    }
}
