/*
 * Recognises playerservices.streamtheworld.com stream URLs under the livestream-redirect or pls
 * path. It splits a match into mount point, file extension, query and fragment, and returns an
 * empty Optional for any other URL.
 */
package com.calravel.pma.triton;

import com.annimon.stream.Optional;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TritonLiveStreamUrlCheker {
    /**
     * Because parse uses find() and the pattern is only anchored at the end, text before "http" is
     * tolerated. Parsing ".../pls/STATION.pls?x=1" gives group 1 "STATION", group 2 ".pls", group
     * 3 "?x=1" and a null group 4.
     */
    private static final Pattern TRITON_LIVE_STREAM_URL_PATTERN = Pattern.compile(
        "https?:\\/\\/playerservices\\.streamtheworld\\.com\\/(?:api\\/livestream-redirect|pls)\\/([-\\w~%]*?)(\\.[-\\w.~%]*?)?(\\?.*?)?(#.*?)?$"
        , Pattern.CASE_INSENSITIVE
    );

    public Optional<Triton.LiveStreamUrl> parse(String url) {
        Matcher matcher = TRITON_LIVE_STREAM_URL_PATTERN.matcher(url);
        if (matcher.find()) {
            Triton.LiveStreamUrl liveStreamUrl = new Triton.LiveStreamUrl();
            liveStreamUrl.baseUrl = url;
            liveStreamUrl.mountPoint = matcher.group(1);
            liveStreamUrl.fileExtension = matcher.group(2);
            liveStreamUrl.urlQuery = matcher.group(3);
            liveStreamUrl.urlFragment = matcher.group(4);
            return Optional.of(liveStreamUrl);
        } else {
            return Optional.empty();
        }
    }
}
