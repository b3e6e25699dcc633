/*
 * Turns an XML response body into an OnDemandOverview. The body must hold a root programs element,
 * and each program element directly inside it becomes a Program through ProgramParser.readProgram,
 * walked as siblings by XmlPullParsers.iterable. Parse errors come back as IOException, and the
 * body is closed whether parsing succeeds or fails.
 */
package com.calravel.rbm.api;

import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;

import android.util.Log;
import android.util.Xml;

import com.google.common.collect.Iterables;
import com.calravel.rbm.api.util.XmlPullParsers;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.impl.ProgramParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Converter;

public class OnDemandOverviewResponseConverter implements Converter<ResponseBody, OnDemandOverview> {
    private static final String TAG = OnDemandOverviewResponseConverter.class.getSimpleName();

    public OnDemandOverviewResponseConverter() {
    }

    @Nullable
    @Override public OnDemandOverview convert(ResponseBody value) throws IOException {
        final List<Program> programs = new ArrayList<>();
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(value.charStream());
            // require checks that the parser is at the document start before nextTag moves it to
            // the root; a root with another name fails the next require with
            // XmlPullParserException.
            xml.require(START_DOCUMENT, null, null);

            xml.nextTag(); // <programs>
            xml.require(START_TAG, null, "programs");
            // The parser now stands on the first program tag, or on the closing programs tag when
            // the list is empty; in that case the iterable yields nothing and the overview holds
            // an empty list.
            xml.nextTag(); // </programs> | <program>
            Iterables.addAll(programs, XmlPullParsers.iterable(xml, "program", ProgramParser::readProgram));

            return new OnDemandOverview(programs);
        } catch (XmlPullParserException e) {
            Log.w(TAG, "Can't parse ondemand overview response: " + e.getMessage());
            // Wrapping keeps the Converter contract of throwing IOException and attaches the
            // parser error as the cause.
            throw new IOException("Can't parse ondemand overview response", e);
        } finally {
            // Closing in finally releases the body on both the success and the error path.
            value.close();
        }
    }
}
