/*
 * Turns a <program> element read by an XmlPullParser into a Program, and a nested <network>
 * element into a Network. Both methods walk the element's direct children, copy known text fields
 * into setters, skip unknown elements and stop on the element's own end tag. A <segments> child
 * hands each <segment> to SegmentParser.readSegment, which in turn calls readProgram for a
 * segment's own <program>, so the two parsers recurse into each other.
 */
package com.calravel.rbm.impl;

import com.google.common.collect.Iterables;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.api.util.XmlPullParsers;
import com.calravel.rbm.data.Network;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProgramParser {

    public static Program readProgram(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The caller must leave the parser on the <program> start tag; otherwise require throws
        // before anything is read.
        parser.require(XmlPullParser.START_TAG, null, "program");
        Program program = new Program();

        // The loop ends on the program's own end tag only because every branch below leaves the
        // parser on the end tag of the child it handled (nextText, readNetwork and skip all do),
        // so next() then steps past it.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "id":
                    program.setId(LangUtils.parseIntegerQuietly(parser.nextText()));
                    break;
                case "title":
                    program.setTitle(parser.nextText());
                    break;
                case "display-order":
                    program.setDisplayOrder(LangUtils.parseIntegerQuietly(parser.nextText()));
                    break;
                case "url":
                    program.setUrl(parser.nextText());
                    break;
                case "network":
                    program.setNetwork(readNetwork(parser));
                    break;
                case "program-logo-header":
                    program.setProgramLogo(parser.nextText());
                    break;
                case "auto-segue":
                    // parseBoolean yields true only for the text "true" in any letter case; empty
                    // or other text becomes false.
                    program.setAutoSegue(Boolean.parseBoolean(parser.nextText()));
                    break;
                case "segment-grouping-style":
                    program.setGroupingStyle(ProgramGroupingStyleConverter.parse(parser.nextText()));
                    break;
                case "segments":
                    parser.nextTag();   // enter 'segments'
                    final List<Segment> segments = new ArrayList<>();
                    Iterables.addAll(segments, XmlPullParsers.iterable(parser, "segment", SegmentParser::readSegment));
                    program.setSegments(segments);
                    break;
                default:
                    XmlPullParsers.skip(parser);
            }
        }

        return program;
    }

    static Network readNetwork(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "network");
        Network network = new Network();

        // Same child-walking loop as readProgram; fields absent from the XML are left at the
        // Network defaults.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            switch (parser.getName()) {
                case "id":
                    network.setId(LangUtils.parseIntegerQuietly(parser.nextText()));
                    break;
                case "logo-url":
                    network.setLogoUrl(parser.nextText());
                    break;
                case "name":
                    network.setName(parser.nextText());
                    break;
                case "url":
                    network.setUrl(parser.nextText());
                    break;
                default:
                    XmlPullParsers.skip(parser);
            }
        }

        return network;
    }

}
