/*
 * Fetches a feed's segments and picks the source from the URL text. YouTube API or
 * youtubecombiner.json URLs use YoutubeClient, URLs with access_token or facebook.com use
 * FacebookClient, and anything else is downloaded and parsed as XML by a SAX NewsFeedHandler. The
 * client sources return the whole list and also replay it to the listener if one is given. For
 * XML, segments go through a listener: without one, a SegmentListBuilder collects and returns
 * them; with one, they stream to it and fetchNews returns null.
 */
package com.calravel.model;

import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.net.MediaType;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.impl.web.FacebookClient;
import com.calravel.model.impl.web.YoutubeClient;
import com.calravel.news.NewsFeedHandler;
import com.calravel.rbm.data.Segment;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.HttpUrl;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class LiveFeeds {

	private static final String TAG = LiveFeeds.class.getSimpleName();

	/**
	 * Collects parsed segments in order so fetchNews can return a list when the caller gives no
	 * listener.
	 */
	static class SegmentListBuilder implements NewsFeedHandler.Listener {
        final ArrayList<Segment> segments = new ArrayList<>();
		@Override
		public void onSegmentParsed(Segment segment) {
			segments.add(segment);
		}
	}

	@Nullable
    public static ArrayList<Segment> fetchNews(
            URL url, String rssFeedName, int maxSegmentCount, Integer maxPriorType,
            @Nullable String authHeader /* Optional */,
			@Nullable NewsFeedHandler.Listener listener) {
		Log.d(TAG, "- fetchNews");
		String feedUrl = url.toString();
		ArrayList<Segment> list;
		// YouTube is tested first, so a YouTube URL that also contains access_token still goes to
		// YoutubeClient.
		if ((feedUrl.contains("www.googleapis.com/youtube/v3")) || (feedUrl.contains("youtubecombiner.json"))) {
			list = YoutubeClient.parseYouTubeFeed(feedUrl);
			if (listener  != null) {
                for (Segment s: list) {
                    listener.onSegmentParsed(s);
                }
            }
			return list;
		} else {
			// access_token is tested before facebook.com, so a Facebook URL carrying a token uses
			// requestFacebookFeed, not getSegments.
			if (feedUrl.contains("access_token")) {
				list =  FacebookClient.requestFacebookFeed(feedUrl);
				if (listener != null) {
                    for (Segment s: list) {
                        listener.onSegmentParsed(s);
                    }
                }
				return list;
			} else if (feedUrl.contains("facebook.com")) {
				list =  FacebookClient.getSegments(feedUrl);
				if (listener != null) {
                    for (Segment s: list) {
                        listener.onSegmentParsed(s);
                    }
                }
				return list;
			} else {
				if (listener == null) {
					SegmentListBuilder segmentListBuilder = new SegmentListBuilder();
					fetchNewsBySAX(url, rssFeedName, maxSegmentCount, maxPriorType, authHeader, segmentListBuilder);
					// Failures are caught inside fetchNewsBySAX. This list may therefore be empty,
					// or hold only the segments parsed before the failure.
					return segmentListBuilder.segments;
				} else {
					fetchNewsBySAX(url, rssFeedName, maxSegmentCount, maxPriorType, authHeader, listener);
					// Null here means the segments went to the listener, not that the fetch
					// failed.
					return null;
				}
			}
		}
	}

    private static void fetchNewsBySAX(URL url, String rssFeedName, int maxSegmentCount, Integer maxPriorType,
            @Nullable String authHeader /* Optional */,
            NewsFeedHandler.Listener listener) {
        Log.d(TAG, "#fetchNewsBySAX feedUrl = " + url);

        // Any of these may throw an IOException
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace processing off and prefixes reported, the handler gets element names
            // as written, such as "media:content", with xmlns declarations as plain attributes.
            spf.setFeature("http://xml.org/sax/features/namespaces", false); //$NON-NLS-1$
            spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true); //$NON-NLS-1$
            // Do not resolve external entities from remote feeds
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$

            SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();

            // The handler receives the segment cap. When the cap is exceeded the parse ends with
            // BreakParsingException, caught below, and the segments already delivered stand.
            NewsFeedHandler feedHandler = new NewsFeedHandler(url.toString(), rssFeedName, maxSegmentCount, LangUtils.intValue(maxPriorType), listener);

            xr.setContentHandler(feedHandler);

            final Httpx.Builder builder = Httpx.request(HttpUrl.get(url));
            if (LangUtils.isNotEmpty(authHeader)) {
                builder.addHeader("Authorization", authHeader);
            }
            // The reader is closed after parsing, including when the parse throws.
            try (final Reader httpReader = builder
                    .addHeader("Accept-Encoding", "UTF-8")
                    .addHeader("Content-Type", MediaType.ANY_APPLICATION_TYPE.toString())
                    .execute()
                    .body()
                    .charStream()) {
                xr.parse(new InputSource(httpReader));
            }
        } catch (NewsFeedHandler.BreakParsingException e) {
            Log.v(TAG, "Exceed max segments count");
        } catch (IOException e) {
            // Network, parser setup and SAX errors are only printed, so callers get a short or
            // empty result rather than an exception.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
}
