/*
 * Turns an RSS or Atom feed, fed in as SAX events, into Segment objects and hands each finished
 * one to a Listener. startElement records the feed type, opens a new Segment at each item or
 * entry, and takes URLs from attributes. characters buffers text, and endElement copies that text
 * into the current Segment's fields. When an item or entry ends, finalizeSegmentBuilding fills in
 * the description, short description, image and selection flag from the values gathered so far,
 * then resets the per-item state. A stack of open tag names lets endElement tell nested tags
 * apart, for example a name inside an author.
 */
package com.calravel.news;

import android.text.Html;
import android.util.Log;

import com.annimon.stream.function.Supplier;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.net.MediaType;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.stream.annimon.Suppliers;
import com.calravel.player.util.Vimeo;
import com.calravel.player.util.Youtube;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.impl.Converters;
import com.calravel.utils.LogUtils;

import java.io.IOException;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.threeten.bp.ZonedDateTime;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NewsFeedHandler extends DefaultHandler {

    /**
     * Log tag shared by the instance and the static helpers.
     */
    private static final String TAG = "NewsFeedHandler";

    // Feed types
    private static final int FEED_TYPE_RSS  = 0;
    private static final int FEED_TYPE_ATOM = 1;

    private final String         mFeedUrl;
    private final String         mSelection;
    private final int            mSelectionQuantity;
    /**
     * Zero means no limit; otherwise startElement stops parsing once this many segments have been
     * emitted.
     */
    private final int            mMaxSegmentsCount;
    private final Listener       mListener;
    /**
     * Chosen by a plain substring test on the feed URL, so any URL containing "youtube.com"
     * counts.
     */
    private final boolean        mIsYoutubeFeed;
    /**
     * Cleared at every start tag, so at an end tag it holds only the text that came after the most
     * recent start tag.
     */
    private final StringBuilder  mCurrentValue;
    private final Hacks          mHacks;

    /**
     * Memoized, so each converter is built on first use and then reused for every later segment.
     */
    private final Supplier<Converters.SegmentNavigationConverter>              navigationConverter;
    private final Supplier<Converters.DisplayMethodConverter>  displayMethodConverter;

    private int                                        mSelectedCount;
    private int                                        mParsedCount;

    private int                                        feedType;

    /**
     * Width times height of the image currently chosen, so a larger image can replace it;
     * Integer.MAX_VALUE marks a "primary" image.
     */
    private int                                        mCurrentMaxImageSquare;
    private Segment                                    currentSegment;
    private Attributes                                 currentAtributes;
    private ParentBuilder                              mCurrentBuilder;
    private List<Segment.Parent>                       mCurrentParents;
    private String                                     mMediaContentPlayer;
    private String                                     mSegmentDescription;
    private String                                     mSegmentShortDescription;
    /**
     * Kept in step with the element nesting: pushed in startElement and popped in endElement.
     */
    private final Stack<String>                        mTagStack;


    /**
     * The feed URL also picks the YouTube mode and the site-specific description handling in
     * Hacks.
     */
    public NewsFeedHandler(String feedUrl, String selection, int selectionQuantity, int maxSegmentsCount, Listener listener) {
        mFeedUrl = feedUrl;
        mSelection = selection;
        mSelectionQuantity = selectionQuantity;
        mMaxSegmentsCount = maxSegmentsCount;
        mListener = listener;
        mIsYoutubeFeed = feedUrl.contains("youtube.com");
        mCurrentValue = new StringBuilder(1024);
        mHacks = new Hacks(feedUrl);
        navigationConverter = Suppliers.memoize(Converters.SegmentNavigationConverter::new);
        displayMethodConverter = Suppliers.memoize(Converters.DisplayMethodConverter::new);
        mTagStack = new Stack<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws BreakParsingException {

        mCurrentValue.setLength(0);

        mTagStack.push(qName); // pushing tag name on stack for embedded elements processing
        switch (qName.toLowerCase()) {
            case "rss": feedType = FEED_TYPE_RSS;
                break;

            case "feed": feedType = FEED_TYPE_ATOM;
                break;

            case "item":
            case "entry":
                // With a limit of 10, the eleventh item start throws once ten segments have been
                // counted, which ends the SAX parse early.
                if (mMaxSegmentsCount != 0 && mParsedCount >= mMaxSegmentsCount) throw new BreakParsingException();
                currentSegment = new Segment();
                currentSegment.setFeedUrl(mFeedUrl);
                break;


            case "enclosure":
            case "media:content":
                // Media found outside an item or entry has no segment to go to, so it is skipped.
                if (currentSegment != null) {
                    final String url = obtainUrl(attributes);
                    final String mediaType = attributes.getValue("type");
                    setupMediaContent(url, mediaType, qName, attributes);
                }
                break;

            case "itunes:image":
                // iTunes image is used only when no image has been found yet
                if (currentSegment == null || LangUtils.isNotEmpty(currentSegment.getImageUrl())) {
                    break;
                }
            // itunes:image reaches here through the case above only when the segment has no image
            // yet.
            case "image":
            case "featured-image":
            case "nprml:image":
            case "media:thumbnail":
                if (currentSegment != null) {
                    //noinspection ConstantConditions
                    updateSegmentImageUrl(attributes, obtainUrl(attributes));
                }
                break;

            case "media:player":
                // A media:player outside an item or entry is ignored.
                if (currentSegment != null) {
                    currentSegment.setVideoUrl(obtainUrl(attributes));
                }
                break;

            case "nprml:parent":
                // The parent's title comes later, from a nested nprml:title, and the finished
                // Parent is stored when nprml:parent ends; parseInt throws if the id attribute is
                // missing or empty.
                ParentBuilder builder = new ParentBuilder()
                        .setType(attributes.getValue("type"))
                        .setId(parseInt(attributes.getValue("id")));
                mCurrentBuilder = builder;
                break;

            case "link":
                if (currentSegment != null) {
                    // In YouTube mode the alternate link is the video page, and the break skips
                    // the Atom handling below.
                    if (mIsYoutubeFeed
                            && "alternate".equalsIgnoreCase(attributes.getValue("rel"))) {
                        currentSegment.setVideoUrl(attributes.getValue("href"));
                        break;
                    }

                    // In RSS the link is element text and is handled in endElement; in Atom it
                    // sits in attributes.
                    if (feedType == FEED_TYPE_ATOM) {
                        final String url = obtainUrl(attributes);
                        if ("enclosure".equalsIgnoreCase(attributes.getValue("rel"))) {

                            final String mediaType = attributes.getValue("type");
                            setupMediaContent(url, mediaType, qName, attributes);

                        } else {
                            final String rel = attributes.getValue("rel");
                            // A link with no rel, or rel="alternate", is taken as the article URL.
                            if (rel == null || "alternate".equalsIgnoreCase(rel)) {
                                currentSegment.setUrl(url);
                            }
                        }
                    }

                }
                break;
        }

        if (currentSegment != null) {
            this.currentAtributes = attributes;

            // Any element in a segment with type="category" has its stack entry renamed to
            // "category", so a nested nprml:title can be read as a category name.
            if ("category".equalsIgnoreCase(attributes.getValue("type"))) {
                mTagStack.pop();
                mTagStack.push("category");
            }
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mCurrentValue.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // Tags outside any item or entry carry nothing for a segment.
        if (currentSegment == null) return;

        final String tagName = qName.toLowerCase();
        switch (tagName) {

            case "item":
            case "entry":
                // The segment is finished before it is handed to the listener; the counters feed
                // the item limit and checkSelection.
                finalizeSegmentBuilding();
                mListener.onSegmentParsed(currentSegment);
                mParsedCount++;
                if (currentSegment.isSelected()) mSelectedCount++;

                // Resets per-item state so values from one item never leak into the next.
                mMediaContentPlayer = "";
                mSegmentDescription = "";
                mSegmentShortDescription = "";
                mCurrentMaxImageSquare = 0;
                mCurrentParents = null;
                break;

            case "title":
                currentSegment.setTitle(mCurrentValue.toString());
                break;

            case "link":
                if (!mIsYoutubeFeed && feedType != FEED_TYPE_ATOM) {
                    final String urlString = mCurrentValue.toString();
                    currentSegment.setUrl(urlString);

                    final boolean isYoutubeAddressPresent = urlString.contains("youtu.be")
                                                            || (urlString.contains("youtube") && urlString.contains("watch"));
                    if (isYoutubeAddressPresent) currentSegment.setVideoUrl(urlString);
                }
                break;

            case "description":
            case "summary":
            case "itunes:summary":
                mSegmentShortDescription = mCurrentValue.toString();
                break;

            case "nprml:fulltext":
            case "content": //Atom
                mSegmentDescription = mCurrentValue.toString();
                break;

            case "content:encoded":
                // For NPR feeds the description comes from nprml:fulltext, so content:encoded is
                // ignored.
                if (!mHacks.nprDescription) {
                    mSegmentDescription = mCurrentValue.toString();
                }
                break;

            case "guid":
                currentSegment.setGuid(mCurrentValue.toString());
                break;

            case "category":
                currentSegment.setCategory(mCurrentValue.toString());
                break;

            case "nprml:title":
                // Reads the parent element's name: a title directly inside a renamed "category"
                // element sets the category.
                if (mTagStack.elementAt(mTagStack.size() - 2).equals("category")) {
                    currentSegment.setCategory(mCurrentValue.toString());
                }
                if (mCurrentBuilder != null) {
                    mCurrentBuilder.setTitle(mCurrentValue.toString());
                }
                break;

            case "nprml:parent":
                if (mCurrentParents == null) {
                    mCurrentParents = new ArrayList<>(3);
                }
                // The list is made on first use; mCurrentBuilder was set when this nprml:parent
                // started.
                mCurrentParents.add(mCurrentBuilder.build());
                break;

            case "dc:creator": // RSS+RDF
            case "creator": // Atom
            case "nprml:name":
                currentSegment.addAuthor(mCurrentValue.toString());
                break;

            case "radiobookmark:segmentid":
                // parseInt throws NumberFormatException on empty or non-numeric text, and the
                // exception is not caught here.
                currentSegment.setId(parseInt(mCurrentValue.toString()));
                break;

            case "radiobookmark:hideplayer":
                currentSegment.setHidePlayer(Boolean.parseBoolean(mCurrentValue.toString()));
                break;

            case "radiobookmark:selectdisplaymethod":
                currentSegment.setDisplayMethod(displayMethodConverter.get().deserialize(mCurrentValue.toString()));
                break;

            case "radiobookmark:selectnavigation":
                currentSegment.setSelectNavigation(navigationConverter.get().deserialize(mCurrentValue.toString()));
                break;

            case "radiobookmark:ondemandsource":
                currentSegment.setOnDemandSource(mCurrentValue.toString());
                break;

            case "radiobookmark:programid":
                // Non-numeric text yields null, and then no program is set.
                Integer programId = LangUtils.parseIntegerQuietly(mCurrentValue.toString());
                if (programId != null) {
                    currentSegment.setProgram(new Program(programId));
                }
                break;


            case "radiobookmark:pbsmmshowid":
                // Empty text is stored as null rather than "".
                String pbsmmShowSlug = Strings.emptyToNull(mCurrentValue.toString());
                currentSegment.setPbsMmShowId(pbsmmShowSlug);
                break;

            case "radiobookmark:pbsmmassetid":
                String pbsmmAssetId = Strings.emptyToNull(mCurrentValue.toString());
                currentSegment.setPbsMmAssetId(pbsmmAssetId);
                break;

            case "radiobookmark:starttime":
                try {
                    // Expects an ISO date-time with offset; on failure the error is logged and the
                    // start date stays unset.
                    final ZonedDateTime startDate = ZonedDateTime.parse(mCurrentValue.toString());
                    currentSegment.setStartDate(startDate);
                } catch (RuntimeException e) {
                    Log.w(TAG, "radiobookmark:starttime - parsing error", e);
                }
                break;

            case "radiobookmark:endtime":
                try {
                    final ZonedDateTime endDate = org.threeten.bp.ZonedDateTime.parse(mCurrentValue.toString());
                    currentSegment.setEndDate(endDate);
                } catch (RuntimeException e) {
                    Log.w(TAG, "radiobookmark:endtime - parsing error", e);
                }
                break;


            case "pubdate": // RSS
            case "updated": // Atom
                // Unparseable or empty dates give null, so the air date can be cleared.
                Date date = parseDate(mCurrentValue.toString());
                currentSegment.setAirDate(date);
                break;

            case "vimeoid":
              currentSegment.setVideoUrl(Vimeo.makeVimeoPlayerUrl(mCurrentValue.toString()));
              break;

            default:
                // Falls back to tag-name rules for tags without their own case; empty text is
                // ignored.
                final String tagContent = mCurrentValue.toString();

                if (LangUtils.isNotEmpty(tagContent)) {

                    // Any tag whose name contains "thumbnail" supplies an image, but only if none
                    // has been set yet.
                    if (tagName.contains("thumbnail")) {

                        if (currentSegment.getImageUrl() == null) {
                            LogUtils.d(TAG, String.format("found image for %s, value is %s", tagName, tagContent));
                            currentSegment.setImageUrl(tagContent);
                        }

                    } else if (tagName.equals("author") && feedType == FEED_TYPE_RSS) {

                        currentSegment.addAuthor(tagContent);

                    } else if (tagName.equals("name") && feedType == FEED_TYPE_ATOM && mTagStack.elementAt(mTagStack.size() - 2).equals("author")) {
                         currentSegment.addAuthor(tagContent);

                    }
                }

                break;
         }
        // Popped last, so the cases above can still look at the parent entry with size() - 2.
        mTagStack.pop();
    }

    /**
     * Order matters: the description is filled and cleaned before the image lookup, because that
     * lookup searches it, and the short description is checked only after trimming.
     */
    private void finalizeSegmentBuilding() {
        currentSegment.setNewsFeed(true);

        prepareVideoUrl(currentSegment, mMediaContentPlayer);

        mSegmentShortDescription = trimContent(mSegmentShortDescription, "");
        // An empty full description falls back to the short one.
        mSegmentDescription = trimContent(mSegmentDescription, mSegmentShortDescription);

        mSegmentDescription = prepareDescription(mSegmentDescription, currentSegment);
        mSegmentDescription = replaceAmpSymbols(mSegmentDescription);

        String imageUrl = legacy_getImageUrl(currentSegment, mSegmentDescription, mIsYoutubeFeed);
        currentSegment.setImageUrl(imageUrl);
        currentSegment.setSegmentDescription(mSegmentDescription);

        if (LangUtils.isEmpty(mSegmentShortDescription)) {
            // With no usable short description, the visible text of the HTML description is cut to
            // 100 characters; a 250-character text keeps its first 100.
            mSegmentShortDescription = Html.fromHtml(mSegmentDescription).toString();
            mSegmentShortDescription = mSegmentShortDescription.substring(0, Math.min(SHORT_DESCRIPTION_LENGTH, mSegmentShortDescription.length()));
        }
        currentSegment.setShortDescription(mSegmentShortDescription);

//          Checking the selection.
        currentSegment.setSelected(checkSelection());
    }

    /**
     * Returns the default when the string is empty or has no visible text once HTML is stripped,
     * e.g. "<br/>" becomes the default.
     */
    private static String trimContent(String str, String defaultStr) {
        return LangUtils.isEmpty(str)
                || LangUtils.isEmpty(Html.fromHtml(str).toString())
                ? defaultStr : str;
    }


    /**
     * Selects a segment only when it has parents, a selection title is set, the quota allows more,
     * and a parent's title equals the selection.
     */
    private boolean checkSelection() {

        final boolean hasDataToSelect = LangUtils.isNotEmpty(mCurrentParents)
                                                 && LangUtils.isNotEmpty(mSelection);
        // A quantity of zero or less means no cap; with a quantity of 2 and two already selected,
        // nothing more is selected.
        final boolean isQuantityUnlimited = mSelectionQuantity <= 0;

        final boolean canSelectMore = !isQuantityUnlimited
                                      && (mSelectedCount < mSelectionQuantity);

        final boolean shouldSelect = hasDataToSelect
                                     && (isQuantityUnlimited || canSelectMore);

        return shouldSelect && containsInParents(mCurrentParents, mSelection);
    }


    /**
     * Looks in "url", then "href", then "src"; returns null if all three are absent.
     */
    private String obtainUrl(Attributes attributes) {
        String url = attributes.getValue("url");
        if (url == null) url = attributes.getValue("href");
        if (url == null) url = attributes.getValue("src");
        if (url != null) {
            // escape the URL if it contains spaces.
            url = url.replace(" ", "%20");
        }

        return url;
    }


    /**
     * Uses the type attribute, or else a guess from the URL's file name, and sends the URL to the
     * image, audio or video slot by that type.
     */
    private void setupMediaContent(String url, String mediaType, String qName, Attributes attributes) {

        // Use the provided mediaType; when it is empty, guess the mimetype from the url.
        MediaType mediaTypeObj = parseMediaType(LangUtils.isNotEmpty(mediaType)
                ? mediaType
                : LangUtils.isNotEmpty(url)
                        ? URLConnection.guessContentTypeFromName(url)
                        : null);

        // An unknown type on media:content is still treated as an image; other tags just log it.
        if (mediaTypeObj == null) {
            if (qName.equals("media:content")) {
                updateSegmentImageUrl(attributes, url);
            }
            else {
                Log.e(TAG, "Can't guess mime-type for type=["+mediaType+"]; and url=["+url+"]");
            }
        }
        else {
            if (mediaTypeObj.is(MediaType.ANY_IMAGE_TYPE)) {
                updateSegmentImageUrl(attributes, url);
            }
            else if (mediaTypeObj.is(MediaType.ANY_AUDIO_TYPE)) {
                // Audio and video keep the first URL found; later ones are ignored.
                if (LangUtils.isEmpty(currentSegment.getAudioUrl())) {
                    currentSegment.setAudioUrl(url);
                }
            }
            else if (mediaTypeObj.is(MediaType.ANY_VIDEO_TYPE)) {
                if (LangUtils.isEmpty(currentSegment.getVideoUrl())) {
                    currentSegment.setVideoUrl(url);
                }
            }
        }
    }

    /**
     * Returns null for empty input or a string MediaType cannot parse, instead of throwing.
     */
    public static MediaType parseMediaType(final String mt) {
        if (LangUtils.isEmpty(mt)) return null;

        try {
            return MediaType.parse(mt);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Can't parse mime-type = ["+mt+"]");
            return null;
        }
    }

    /**
     * A "primary" image always wins; otherwise an image replaces the current one when its area is
     * at least the stored one.
     */
    private void updateSegmentImageUrl(Attributes attributes, String imageUrl) {
        final String imageType = attributes.getValue("type");
        if ("primary".equalsIgnoreCase(imageType)) {
            currentSegment.setImageUrl(imageUrl);
            mCurrentMaxImageSquare = Integer.MAX_VALUE;
        } else {

            final String widthAttr = attributes.getValue("width");
            final String heightAttr = attributes.getValue("height");

            // Missing or non-numeric sizes count as 0, so an unsized image only replaces another
            // image whose stored area is also 0. A 200x100 image (20000) replaces a 100x50 one
            // (5000); an equal area also replaces it, so the later one wins.
            final int width = LangUtils.isEmpty(widthAttr) ? 0 : LangUtils.intValue(LangUtils.parseIntegerQuietly(widthAttr));
            final int height = LangUtils.isEmpty(heightAttr) ? 0 : LangUtils.intValue(LangUtils.parseIntegerQuietly(heightAttr));
            final int square = width * height;
            if (currentSegment.getImageUrl() == null || mCurrentMaxImageSquare <= square) {
                currentSegment.setImageUrl(imageUrl);
                mCurrentMaxImageSquare = square;
            }
        }
    }

    /**
     * RSS dates are tried in RFC 822 form, then as long English dates; Atom dates are tried in ISO
     * forms.
     */
    private Date parseDate(String dateString) {
        if (LangUtils.isEmpty(dateString)) {
            return null;
        }

        if (feedType == FEED_TYPE_RSS) {
            // A trailing "UT" becomes "UTC" before parsing.
            if (dateString.endsWith("UT")) {
                dateString = dateString + "C";
            }

            return parseBest(dateString,
                    "EEE, dd MMM yyyy HH:mm:ss Z",
                    "EEEE, MMMM d, y");
        }
        else {
            // XXX first: it reads a trailing "Z" as UTC, which the quoted 'Z' would take as local.
            return parseBest(dateString,
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'");
        }
    }

    

    /**
     * Tries each pattern in order and returns the first that parses; a failed pattern just moves
     * on to the next, and null is returned if none parses.
     */
    private Date parseBest(String dateString, String... formats) {
        for (String format : formats) {
            // A new formatter for each attempt; Locale.US makes English day and month names parse
            // whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            try {
                return dateFormat.parse(dateString);
            } catch (ParseException e) {
                // do nothing...
            }
        }

        Log.w(TAG, "Can't parse date string: " + dateString);
        return null;
    }

    /**
     * Unlike Integer.parseInt, this trims whitespace first and gives its own message for null or
     * empty input.
     */
    private static int parseInt(String value) {
        if (LangUtils.isEmpty(value)) {
            throw new NumberFormatException("String is " + value);
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * Reads the attributes of the last element started inside a segment; null before any were
     * recorded.
     */
    private String getAttributeType() {
        return currentAtributes != null ? currentAtributes.getValue("type") : null;
    }

    /**
     * Assumes currentAtributes is non-null; getCategory calls it only after a "category" type was
     * found.
     */
    private String getUrlAttribute() {
        String result = currentAtributes.getValue("url");
        return (result != null) ? result : currentAtributes.getValue("href");
    }

    /**
     * Gives the url, or failing that the href, of the last recorded element when its type is
     * "category", else null.
     */
    public String getCategory() {
        String type = getAttributeType();
        return ((type != null) && type.equalsIgnoreCase("category")) ? getUrlAttribute() : null;
    }


    /**
     * Applies the feed-specific cuts, turns YouTube links and iframes into video blocks, and
     * removes the embedded Vimeo player that matches the segment's video URL.
     */
    private String prepareDescription(String content, Segment segment) {
        String result = content;
        if (mHacks.feedBurnerDescription) {
            int faBlockPosition = result.indexOf("<div class=\"feedflare\">");
            // Cuts only when the block is found after position 0, so everything before the
            // feedflare block is kept.
            if (faBlockPosition > 0) {
                result = result.substring(0, faBlockPosition);
            }
        }

        if (mHacks.nprDescription) {
            int nprStoryTextPosition = result.indexOf("<div id=\"storytext\"");
            // For NPR the text starts at the storytext div, dropping what comes before it.
            if (nprStoryTextPosition > 0) {
                result = result.substring(nprStoryTextPosition);
            }
        }

        // Any exception from the YouTube rewriting is dropped, leaving the description as it stood
        // before that step.
        try {
            if (result.length() > 0) {
                String youtube_urls_regexp = "https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w#;]*(?:['\"][^<>]*>|<\\/a>))[?=&+%\\w#;]*";
                result = replaceYoutube(result, youtube_urls_regexp);

                String youtube_iframe_regexp = "<iframe.*?https?:\\/\\/(?:[0-9A-Z-]+\\.)?(?:youtu\\.be\\/|youtube\\.com\\S*?[^\\w\\-\\s])([\\w\\-]{11}).*?(<\\/iframe>|\\/>)";
                result = replaceYoutube(result, youtube_iframe_regexp);
            }
        } catch (Exception e) {
            // we are not to worry about this extra functionality.
        }

        // Remove vimeo embedded block
        if (Vimeo.isVimeoPlayerUrl(segment.getVideoUrl())) {
            result = result.replaceAll("<iframe.*?src=\"" + segment.getVideoUrl() + "\".*?><\\/iframe>", "");
        }
        return result;
    }

    /**
     * Group 1 of each pattern is the 11-character video id, put in for $1 in both the watch URL
     * and the thumbnail URL.
     */
    private static String replaceYoutube(String result, String pattern) {
        Pattern youtubeUrlPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher youtubeUrlMatcher = youtubeUrlPattern.matcher(result);
        result = youtubeUrlMatcher.replaceAll(SegmentDetailsActivity.createVideoBlock("http://www.youtube.com/watch?v=$1", "http://img.youtube.com/vi/$1/mqdefault.jpg"));
        return result;
    }


    /**
     * Called once for each item or entry, after the segment is finished.
     */
    public interface Listener {
        void onSegmentParsed(Segment segment);
    }


    /**
     * Subclass of SAXException, so the parser gives up when startElement throws it.
     */
    public static class BreakParsingException extends SAXException {
        private static final long serialVersionUID = 3709636514986543120L;
    }


    /**
     * Collects the attributes and title of one nprml:parent; fields never set stay null, and the
     * id stays 0.
     */
    public static class ParentBuilder {
        private String mType;
        private long   mId;
        private String mTitle;
        private String mApiLink;
        private String mHtmlLink;

        public ParentBuilder setType(String type) {
            mType = type;
            return this;
        }

        public ParentBuilder setId(long id) {
            mId = id;
            return this;
        }

        public ParentBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public ParentBuilder setApiLink(String apiLink) {
            mApiLink = apiLink;
            return this;
        }

        public ParentBuilder setHtmlLink(String htmlLink) {
            mHtmlLink = htmlLink;
            return this;
        }

        public Segment.Parent build() {
            return new Segment.Parent(mType, mId, mTitle, mApiLink, mHtmlLink);
        }
    }


    /**
     * Order of use: an image set during parsing, then a YouTube thumbnail made from the video id
     * in YouTube mode, then the first img src in the description, then a Vimeo thumbnail.
     */
    private static String legacy_getImageUrl(Segment segment, String description, boolean isYoutubeFeed) {
        // check Segment.imageUrl() first
        String imageUrl = segment.getImageUrl();
        if (imageUrl != null) return imageUrl;

        if (isYoutubeFeed) {
            String ytid = Youtube.findYoutubeId(segment.getVideoUrl());
            if (ytid != null) return "http://img.youtube.com/vi/" + ytid + "/mqdefault.jpg";
        }

        // fall back to an "img" reference in the description body content.
        String innards = searchImageInDescription(description);
        if (innards != null) return innards;

        return searchForVimeoUri(segment);
    }


    /**
     * Only the first src= match is checked; if its value lacks a .png, .jpg, .jpeg or .gif
     * extension, null is returned without looking further.
     */
    private static String searchImageInDescription(String description) {
        Log.d(NewsFeedHandler.TAG, "searchImageInDescription() called");
        if (description != null) {
            Matcher matcher = REGEX_IMG_SRC.matcher(description);
            if (matcher.find()) {
                String result = matcher.group(2);
                String lower = result.toLowerCase(Locale.getDefault());
                if (lower.contains(".png") || lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".gif")) {
                    Log.d(NewsFeedHandler.TAG, "searchImageInDescription() found & returned: " + result);
                    return result;
                }
            }
        }

        Log.d(NewsFeedHandler.TAG, "searchImageInDescription() din't find & returned: " + null);
        return null;
    }

    /**
     * Vimeo.fetchThumbnailUrl can throw IOException or JSONException; either one is printed and
     * gives null.
     */
    private static String searchForVimeoUri(Segment segment) {
        String videoId = Vimeo.parseVideoId(segment.getVideoUrl());
        if (videoId != null) {
            try {
                return Vimeo.fetchThumbnailUrl(videoId);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Only a Vimeo player URL overwrites the segment's video URL; any other value leaves it as it
     * is.
     */
    private static void prepareVideoUrl(Segment segment, String videoUrl) {
        if (LangUtils.isNotEmpty(videoUrl)
                && videoUrl.startsWith("https://player.vimeo.com/video/")) {
            segment.setVideoUrl(videoUrl);
        }
    }

    /**
     * True when any parent's title equals the given title.
     */
    private static boolean containsInParents(Iterable<Segment.Parent> parents, String title) {
        return FluentIterable.from(parents).firstMatch(new FilterOfSelected(title)).isPresent();
    }

    private static String replaceAmpSymbols(String input) {
        // This escapes bare ampersands but leaves existing entities alone. For example, "a & b
        // &amp; &#38;" becomes "a &amp; b &amp; &#38;".
        Matcher ampMatcher = REGEX_UNESCAPED_AMP.matcher(input);
        return ampMatcher.replaceAll("&amp;");
    }

    // Just for debug info
    private static String attr2str(Attributes atts) {
        int nAtts = atts.getLength();
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < nAtts; ++i) {
            sb.append(atts.getQName(i)).append('=').append(atts.getValue(i));
        }
        return sb.toString();
    }


    /**
     * Flags for feeds that need special description handling, chosen by substrings of the feed
     * URL.
     */
    private static final class Hacks {

        final boolean nprDescription;
        final boolean feedBurnerDescription;

        Hacks(String feedUrl) {
            final boolean feedUrlPresent = LangUtils.isNotEmpty(feedUrl);

            this.feedBurnerDescription = feedUrlPresent && feedUrl.contains("feeds.feedburner.com");
            this.nprDescription = feedUrlPresent && feedUrl.contains("api.npr.org");
        }

    }


    private static class FilterOfSelected implements Predicate<Segment.Parent> {
        private final String mSelection;

        FilterOfSelected(String selection) {
            mSelection = selection;
        }

        @Override
        public boolean apply(Segment.Parent input) {
            // Compares the parent's title with the selection using LangUtils.equals.
            return LangUtils.equals(input.title, mSelection);
        }
    }

    private static final boolean USE_HACK = true;

    // Desired segment short description length
    private static final int SHORT_DESCRIPTION_LENGTH = 100;
    /**
     * Group 2 is the attribute value up to the next quote, e.g. src="pic.jpg" gives "pic.jpg".
     */
    private static final Pattern REGEX_IMG_SRC = Pattern.compile("(src=\"?'?)([^\"']*)(\"?'?)", Pattern.CASE_INSENSITIVE);
    // Finds ampers, if they are not escaped yet
    private static final Pattern REGEX_UNESCAPED_AMP = Pattern.compile("&(?!(\\w*;)|(#(\\d{1,4}|x[\\da-fA-F]{1,4});))");
}
