/*
 * Robolectric tests for UriMapper path patterns under a base URI. A # segment matches only a
 * number, and a * segment matches any single segment. match returns an empty Optional when the
 * base differs or when extra segments remain after the pattern.
 */
package com.calravel.commons.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.calravel.commons.func.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UriMapperTest {

    private final UriMapper<Function<Uri, ?>> mapper = new UriMapper.Builder()
            .addPath("live/#", uri -> "live " + uri.getLastPathSegment())
            .addPath("ondemand/*/#", uri -> "ondemand")
            .addPath("ondemand/recent/#", uri -> "unreachable")
            .baseUri(Uri.parse("media://app/root"))
            .build();

    private Object route(String uri) {
        final Uri u = Uri.parse(uri);
        // Applies the matched handler to the same URI, or gives null when no pattern matches.
        return mapper.match(u).map(f -> f.apply(u)).orElse(null);
    }

    @Test
    public void matchesWildcardsUnderBaseUri() {
        assertEquals("live 12", route("media://app/root/live/12"));
        // The query string does not take part in matching.
        assertEquals("ondemand", route("media://app/root/ondemand/recent/3?q=x"));
    }

    @Test
    public void rejectsNonNumbersForHashAndOtherBases() {
        // "abc" is not a number, so live/# does not match and the route gives null.
        assertEquals(null, route("media://app/root/live/abc"));
        assertFalse(mapper.match(Uri.parse("media://other/root/live/1")).isPresent());
        assertFalse(mapper.match(Uri.parse("media://app/root/live/1/more")).isPresent());
    }
}
