/*
 * Sends URIs to handlers by matching path templates. A Builder collects routes in insertion order
 * plus an optional base URI. build turns them into a mapper with a fixed route list. match first
 * strips the base URI's path from the URI and checks its scheme and authority. It then tests the
 * remaining segments against each template in turn and returns the handler of the first route that
 * fits, without calling that handler.
 */
package com.calravel.commons.android.content;

import android.net.Uri;

import com.annimon.stream.Optional;
import com.calravel.commons.func.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps URIs to handlers by path template. Templates are '/'-separated segments relative to the
 * base URI; a '*' segment matches any segment and a '#' segment matches an integer.
 */
public class UriMapper<T> {

    private final Uri mBaseUri;
    /**
     * The order in which routes were added decides which one wins, so a specific template placed
     * after a matching wildcard one is never reached.
     */
    private final List<Route<T>> mRoutes;

    private UriMapper(Uri baseUri, List<Route<T>> routes) {
        mBaseUri = baseUri;
        mRoutes = routes;
    }

    /**
     * The handler of the first added template that matches, empty when none does or the URI is
     * not under the base URI.
     */
    public Optional<T> match(Uri uri) {
        final List<String> segments = relativeSegments(uri);
        if (segments != null) {
            for (Route<T> route : mRoutes) {
                if (route.matches(segments)) {
                    return Optional.of(route.handler);
                }
            }
        }
        return Optional.empty();
    }

    private List<String> relativeSegments(Uri uri) {
        final List<String> segments = uri.getPathSegments();
        if (mBaseUri == null) {
            // With no base URI set, the whole path is matched and scheme and authority are
            // ignored.
            return segments;
        }
        if (!equalOrUnset(mBaseUri.getScheme(), uri.getScheme())
                || !equalOrUnset(mBaseUri.getAuthority(), uri.getAuthority())) {
            return null;
        }
        final List<String> base = mBaseUri.getPathSegments();
        // Path segments compare case-sensitively, and the base's segments must be a leading prefix
        // of the URI's segments.
        if (segments.size() < base.size() || !segments.subList(0, base.size()).equals(base)) {
            return null;
        }
        // Returns a view of the URI's segment list rather than a copy.
        return segments.subList(base.size(), segments.size());
    }

    private static boolean equalOrUnset(String expected, String actual) {
        // A URI missing a part the base sets fails here, since equalsIgnoreCase(null) is false.
        return expected == null || expected.equalsIgnoreCase(actual);
    }

    private static final class Route<T> {
        final String[] template;
        final T handler;

        Route(String template, T handler) {
            final List<String> parts = new ArrayList<>();
            // Empty pieces are dropped, so /a//b/ becomes a and b; an empty or "/" template then
            // matches only a URI whose path equals the base path.
            for (String part : template.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            this.template = parts.toArray(new String[0]);
            this.handler = handler;
        }

        boolean matches(List<String> segments) {
            // Each template part matches exactly one segment; no wildcard spans several segments.
            if (segments.size() != template.length) {
                return false;
            }
            for (int i = 0; i < template.length; i++) {
                final String t = template[i];
                final String s = segments.get(i);
                if ("#".equals(t)) {
                    // Matches digits with an optional minus sign, so -12 and 007 pass and 1.5
                    // fails; there is no range check, so a number too long for an int still
                    // passes.
                    if (!s.matches("-?\\d+")) {
                        return false;
                    }
                } else if (!"*".equals(t) && !t.equals(s)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Collects URI handlers (functions of the matched URI).
     */
    public static class Builder {
        private final List<Route<Function<Uri, ?>>> mRoutes = new ArrayList<>();
        private Uri mBaseUri;

        public Builder addPath(String template, Function<Uri, ?> handler) {
            mRoutes.add(new Route<Function<Uri, ?>>(template, handler));
            return this;
        }

        public Builder baseUri(Uri baseUri) {
            mBaseUri = baseUri;
            return this;
        }

        public UriMapper<Function<Uri, ?>> build() {
            // Copying the routes means later addPath calls on the builder do not change a mapper
            // that was already built.
            return new UriMapper<>(mBaseUri, Collections.unmodifiableList(new ArrayList<>(mRoutes)));
        }
    }
}
