/*
 * Reads segments from pull-parser XML: either a search-result document with a <segments> root or
 * one <segment> element at a time. Each segment's children fill a Segment; a nested <program> goes
 * to ProgramParser, and an <enclosure> is routed by its media type into the image, audio or video
 * URL.
 */
package com.calravel.rbm.impl;

import android.util.Log;

import com.annimon.stream.Exceptional;
import com.annimon.stream.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.api.util.XmlPullParsers;
import com.calravel.rbm.data.Segment;

import java.io.IOException;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SegmentParser {

    private static final String TAG = SegmentParser.class.getSimpleName();

    static List<Segment> readSearchResults(XmlPullParser parser) throws IOException {
        try {
            List<Segment> segments = new ArrayList<>();
            // Expects a fresh parser; the two nextTag calls step to the root and then to its first
            // child, where the iterable starts reading.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "segments");
            parser.nextTag();
            Iterables.addAll(segments, XmlPullParsers.iterable(parser, "segment", SegmentParser::readSegment));
            return segments;
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Can't read search results: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    static Segment readSegment(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, null, "segment");
        Segment segment = new Segment();
        // Stops on the segment's end tag; each branch must leave the parser on its child's end tag
        // for this to hold.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "id":
                    segment.setId(LangUtils.parseIntegerQuietly(parser.nextText()));
                    break;
                case "title":
                    segment.setTitle(parser.nextText());
                    break;
                case "url":
                    segment.setUrl(parser.nextText());
                    break;
                case "audio-url":
                    segment.setAudioUrl(parser.nextText());
                    break;
                case "air-date":
                    // A date in another pattern throws ParseException out of readSegment.
                    segment.setAirDate(TimeUtils.getAirDateFormat().parse(parser.nextText()));
                    break;
                case "thumbnail-url":
                    // thumbnail-url and an image enclosure both write the image URL, just as
                    // audio-url and an audio enclosure both write the audio URL; whichever comes
                    // later in the element wins.
                    segment.setImageUrl(parser.nextText());
                    break;
                case "original-length":
                    segment.setOriginalLength(LangUtils.parseIntegerQuietly(parser.nextText()));
                    break;
                case "description":
                    segment.setSegmentDescription(parser.nextText());
                    break;
                case "program":
                    segment.setProgram(ProgramParser.readProgram(parser));
                    break;
                case "enclosure":
                    readEnclosure(parser, segment);
                    break;
                default:
                    XmlPullParsers.skip(parser);
                    break;
            }
        }

        return segment;
    }

    private static void readEnclosure(XmlPullParser parser, Segment segment) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "enclosure");
        final Optional<String> maybeUrl = nonEmptyString(parser.getAttributeValue(null, "url"));
        // Without a non-empty url attribute, the whole enclosure is skipped and the segment is
        // left untouched.
        if (maybeUrl.isEmpty()) {
            XmlPullParsers.skip(parser);
            return;
        }

        // The type attribute wins; a type is guessed from the URL's file name only when that
        // attribute is missing or empty. An unparsable type is logged and, like no type at all,
        // ends as ANY_TYPE, which matches none of the branches below. For type="audio/mpeg" the
        // URL becomes the audio URL.
        MediaType mime = nonEmptyString(parser.getAttributeValue(null, "type"))
                .or(() -> maybeUrl.map(URLConnection::guessContentTypeFromName))
                .flatMap(s -> Exceptional.of(() -> MediaType.parse(s)).ifException(e -> Log.e(TAG, "Can't parse mime-type = [" + s + "]")).getOptional())
                .orElse(MediaType.ANY_TYPE);

        if (mime.is(MediaType.ANY_IMAGE_TYPE)) {
            segment.setImageUrl(maybeUrl.get());
        } else if (mime.is(MediaType.ANY_AUDIO_TYPE)) {
            segment.setAudioUrl(maybeUrl.get());
        } else if (mime.is(MediaType.ANY_VIDEO_TYPE)) {
            segment.setVideoUrl(maybeUrl.get());
        } else {
            Log.w(TAG, "readEnclosure: can't guess what to do with type: " + mime);
        }

        // move to the end of the enclosure element
        parser.nextTag();
    }

    /**
     * Null and empty strings both become an empty Optional.
     */
    private static Optional<String> nonEmptyString(String s) {
        return Optional.ofNullable(Strings.emptyToNull(s));
    }
}
