/*
 * Builds custom "resizer" and "vimeo" image URIs that carry a resize request as query parameters,
 * and supplies an image-loader downloader that turns them into image streams. For a resizer URI,
 * the downloader fills a Mustache XML template from the query parameters and hashes the XML into a
 * backend cache URL. It tries a GET on that URL, then a POST of the XML, then the alternative
 * image, and returns null if all three fail. A vimeo URI carries a video id as its authority and
 * resolves to a fetched thumbnail URL. Any other scheme is passed to the base downloader.
 */
package com.calravel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.annimon.stream.Optional;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.util.Vimeo;
import com.calravel.pra.common.android.Assets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;

public class Resizer {

    /**
     * toString gives the lowercase value, and createResizerUri writes that value into the justify
     * query parameter.
     */
    public enum ImageJustify {
        TOP("top"),
        BOTTOM("bottom"),
        BELOW("below"),
        LEFT("left"),
        RIGHT("right"),
        NONE("none");

        private final String mValue;

        ImageJustify(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    private static final String TAG = "Resizer";

    /**
     * Asset path that createMustacheTemplate reads once for each downloader instance.
     */
    public static final String TEMPLATE_FILE_NAME = "pra/resizer.xml";


    /**
     * Non-http image URLs are replaced by an empty string.
     *
     * @return Resizer compatible URL or 'null' if image URL is 'null'.
     */
    public static
    String getResizedImageUrl(int width, int height, int heightCheck,
                              ImageJustify justify, String imageUrl) {
        if (imageUrl == null)
            return null;

        return getResizedImageUrl(width, height, heightCheck, justify,
                imageUrl.startsWith("http") ? imageUrl : "", null);
    }

    /**
     * @param altImageUrl Image URL to load in case of failure.
     * @return Resizer compatible URL or 'null' if image URL is 'null'.
     */
    public static
    String getResizedImageUrl(int width, int height, int heightCheck,
                              ImageJustify justify, String imageUrl,
                              String altImageUrl) {
        if (imageUrl == null)
            return null;

        // With NONE, the caller's heightCheck is overridden. For example, heightCheck 50 with NONE
        // produces heightcheck=100 in the URI.
        if (justify == ImageJustify.NONE)
            heightCheck = 100;

        return createResizerUri(width, height, heightCheck, justify, imageUrl,
                altImageUrl);
    }

    /**
     * @param url
     * @return Resizer URI; a URL without 'http' prefix is replaced by an empty string
     */
    public static String createResizerUri(int width, int height, String url) {
        url = url.startsWith("http") ? url : "";
        return createResizerUri(width, height, 100, ImageJustify.NONE, url, null);
    }

    /**
     * @param url
     * @return Resizer URI with all parameters passed as query parameters
     */
    public static String createResizerUri(int width, int height,
                                          int heightCheck, ImageJustify justify, String url,
                                          String altUrl) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(MyUriScheme.resizer.name()).authority("") //$NON-NLS-0
                .appendQueryParameter(ResizerParams.width.name(),
                        String.valueOf(width))
                .appendQueryParameter(ResizerParams.height.name(),
                        String.valueOf(height))
                .appendQueryParameter(ResizerParams.heightcheck.name(),
                        String.valueOf(heightCheck))
                .appendQueryParameter(ResizerParams.justify.name(),
                        justify.toString())
                .appendQueryParameter(ResizerParams.url.name(), url)
                .appendQueryParameter(ResizerParams.alt.name(),
                        Strings.nullToEmpty(altUrl));

        return b.build().toString();
    }

    /**
     * Creates fake Vimeo URI that contains video id.
     */
    public static String createVimeoThumbnailUri(String videoId) {
        return new Uri.Builder().scheme(MyUriScheme.vimeo.name())
                .authority(videoId).build().toString();
    }

    /**
     * Image-loader downloader for the custom schemes. The base downloader calls
     * getStreamFromOtherSource for schemes it does not handle itself.
     */
    public static class CustomImageDownloader extends BaseImageDownloader {

        private static final String TAG = CustomImageDownloader.class
                .getSimpleName();

        private final Template mTemplate;

        public CustomImageDownloader(Context context) {
            super(context);
            // The template is compiled once in the constructor, so a missing or broken asset fails
            // construction instead of each download.
            mTemplate = createMustacheTemplate();
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri,
                                                       Object extra) throws IOException {
            final Uri u = Uri.parse(imageUri);
            // NO_SCHEME and UNKNOWN both fall to the default branch.
            switch (MyUriScheme.match(u.getScheme())) {
                case resizer:
                    return getStreamFromResizer(u);
                case vimeo:
                    return getStreamOfVimeoThubnails(u.getAuthority());
                default:
                    return super.getStreamFromOtherSource(imageUri, extra);
            }
        }

        /**
         * @return Input stream of image or 'null' if Resizer can't handle this
         * image.
         */
        private InputStream getStreamFromResizer(Uri u) throws IOException {
            // The generated XML serves both as the POST body and as the input to the cache key.
            // Identical parameters therefore map to the same backend URL.
            final String resizerXml = buildXml(u);
            final String urlKey = getUrlKey(resizerXml);

            // The steps run in order: cached GET, then a POST that asks the backend to build the
            // image, then the alt image. A null result tells the loader that no image was
            // produced.
            return getServerCache(urlKey)
                    // if image wasn't found - ask Resizer to try to create it
                    .or(LangUtils.uncheck(() -> postServerCache(urlKey, resizerXml)))
                    .or(() -> loadAlternativeImage(u))
                    .orElse(null);
        }

        private InputStream getStreamOfVimeoThubnails(String videoId)
                throws IOException {
            final String imageUrl;
            try {
                imageUrl = Vimeo.fetchThumbnailUrl(videoId);
            } catch (JSONException e) {
                // JSONException is wrapped so that callers only deal with the IOException that the
                // downloader contract declares.
                throw new IOException(e);
            }

            return getStreamFromNetwork(imageUrl, null);
        }

        private String buildXml(Uri uri) throws IOException {
            final ResizerParams[] params = ResizerParams.values();
            final Map<String, String> m = new HashMap<>(params.length);

            // Every ResizerParams name becomes a template key. A parameter missing from the URI
            // maps to null.
            for (ResizerParams p : params)
                m.put(p.name(), uri.getQueryParameter(p.name()));

            // update image URL if needed
            final Uri imageUri = Uri.parse(m.get(ResizerParams.url.name()));
            // A resizer URI whose url is itself a vimeo URI gets the real thumbnail URL before
            // templating, so the hash covers the resolved URL.
            if (MyUriScheme.vimeo.matchStr(imageUri.getScheme())) {
                try {
                    m.put(ResizerParams.url.name(),
                            Vimeo.fetchThumbnailUrl(imageUri.getAuthority()));

                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }

            return mTemplate.execute(m);
        }

        private Template createMustacheTemplate() {
            try {
                final String xml = Assets.read(context, TEMPLATE_FILE_NAME);
                // Compile failures other than IOException are not caught here.
                return Mustache.compiler().compile(xml);

            } catch (IOException e) {
                // A read failure becomes the error returned by LangUtils.error, which is thrown
                // from the constructor.
                throw LangUtils.error("Cann't compile Resizer's XML template", e);
            }
        }

        /**
         * @return downloaded image's byte stream.
         */
        private static Optional<InputStream> getServerCache(String key)
                throws IOException {

            // Asking for an uncompressed body keeps the reported content length meaningful for the
            // size check in getByteStream.
            final Response resp = Httpx.request(key)
                    .addHeader("Accept-Encoding", "identity").execute();

            return getByteStream(resp);
        }

        /**
         * @return downloaded image's byte stream.
         */
        private static Optional<InputStream> postServerCache(String key,
                                                             String xml) throws IOException {

            final Response resp = Httpx.request(key)
                    .post(Httpx.MEDIA_TYPE_XML, xml)
                    .addHeader("Accept-Encoding", "identity").execute();

            return getByteStream(resp);
        }

        private static Optional<InputStream> getByteStream(Response resp) {
            // A length of -1 (chunked reply) is unknown, not missing.
            final long length = resp.body().contentLength();
            // A body under 100 bytes counts as no image. For example, a successful 42-byte reply
            // gives empty and its response is closed.
            final boolean imageGot = (length >= 100 || length == -1);
            if (resp.isSuccessful() && imageGot) {
                // On success the body stays open, and the consumer of the returned stream owns it.
                return Optional.of(resp.body().byteStream());

            } else {
                resp.close();
                return Optional.empty();
            }
        }

        /**
         * The second attempt builds a copy of the resizer URI with url set to alt and alt cleared.
         * The global ImageLoader routes it back through this downloader, so a second failure stops
         * with empty.
         */
        private static Optional<InputStream> loadAlternativeImage(Uri u) {
            final String altImage = u.getQueryParameter(ResizerParams.alt.name());
            if (LangUtils.isEmpty(altImage))
                return Optional.empty();
            else {
                // replace image URL by alternative
                Uri altUri = UrlUtils.replaceQueryParam(u, ResizerParams.url.name(), altImage);
                // remove alternative img URL for preventing of recursive calls
                altUri = UrlUtils.replaceQueryParam(altUri, ResizerParams.alt.name(), "");

                final Bitmap bmp = ImageLoader.getInstance().loadImageSync(altUri.toString());
                if (bmp == null)
                    return Optional.empty();
                final ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // The bitmap is re-encoded as lossless PNG because the loader expects encoded
                // bytes.
                bmp.compress(Bitmap.CompressFormat.PNG, /*ignored*/0, bs);
                final byte[] bytes = bs.toByteArray();
                return Optional.of(new ByteArrayInputStream(bytes));
            }
        }

        /**
         * @return - Resizer cache URL keyed by the MD5 hash of XML.
         */
        private static String getUrlKey(String xml) {
            // The key is the backend URL, then "/resizer/", then the MD5 of the XML. Any change to
            // the template or the parameters yields a different key.
            return com.calravel.BuildConfig.BACKEND_URL + "/resizer/"
                    + EncryptionUtils.md5(xml);
        }
    }

    /**
     * Enumeration of custom Uri schemes to distinguish URL like
     * http://, file://, resizer: and other.
     */
    private static enum MyUriScheme {
        /**
         * The lowercase names are compared directly with scheme strings. Only match can return
         * UNKNOWN and NO_SCHEME.
         */
        resizer, vimeo, UNKNOWN, NO_SCHEME;

        static MyUriScheme match(String scheme) {
            if (LangUtils.isEmpty(scheme))
                return NO_SCHEME;

            for (MyUriScheme u : values())
                if (u.matchStr(scheme))
                    return u;

            return UNKNOWN;
        }

        boolean matchStr(String scheme) {
            // The comparison is case-sensitive, so a "Resizer" scheme does not match.
            return name().equals(scheme);
        }
    }

    // names of query parameters of URI: resizer://?params1=value1
    private static enum ResizerParams {
        /**
         * Each name is used verbatim as a query parameter name and as a Mustache key in the XML
         * template.
         */
        width, height, heightcheck, justify, url,
        /** Alternative image if main image was not found. */
        alt;
    }
}
