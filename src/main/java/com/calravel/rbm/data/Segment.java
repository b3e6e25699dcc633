/*
 * Segment holds one news or on-demand item, read from a lenient "segment" XML element where every
 * mapped element is optional and unknown elements are ignored, while the other fields are filled
 * through setters after parsing. Two nested converters shape parsed values: the air date falls
 * back to the epoch when it cannot be parsed, and a vimeoId element is stored as a player URL in
 * videoUrl. getUrl trims the parsed url once, on first access. ShortInfo is a small display
 * snapshot that can append a fresh random "&c=" suffix to DFP ad urls, and Parent is an immutable
 * holder. equals and hashCode compare the content fields, but not the internal id, the start and
 * end dates or the extras.
 */
package com.calravel.rbm.data;

import com.annimon.stream.Objects;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.Randoms;
import com.calravel.commons.serialization.SerializedName;
import com.calravel.player.util.Vimeo;
import com.calravel.rbm.data.extra.ExtrasService;
import com.calravel.rbm.impl.TimeUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.threeten.bp.ZonedDateTime;

/**
 * Represents a news segment
 *
 */
@SuppressWarnings("SingleCharacterStringConcatenation")
@Root(name = "segment", strict = false)
public class Segment implements Serializable {

    /**
     * Fixed so that Java-serialized Segments stay readable across compatible changes to this
     * class.
     */
    private static final long serialVersionUID = -4805079786474446539L;
    static final String TAG = Segment.class.getSimpleName();

    public static final String PLAY_ICON_URL = "https://media.station.example/OnDemandIcons/Video_Play_Overlay.png";

    /**
     * Boxed, so a segment without an id element keeps null rather than 0.
     */
    @Element(name = "id", required = false)
    private Integer id;

    @Element(name = "title", required = false)
    private String title;

    @Element(name = "air-date", required = false)
    @Convert(AirDateConverter.class)
    private Date airDate;

    @Element(name = "audio-url", required = false)
    private String audioUrl;

    /**
     * Primitive flags default to false when their element is absent.
     */
    @Element(name = "expired", required = false)
    private boolean expired;

    @Element(name = "fingerprinting", required = false)
    private boolean fingerprinting;

    @Element(name = "hidePlayer", required = false)
    private boolean hidePlayer;

    /**
     * Defaults to 0 when absent, whereas originalLength below stays null.
     */
    @Element(name = "length", required = false)
    private int length;

    @Element(name = "original-length", required = false)
    private Integer originalLength;

    @Element(name = "position", required = false)
    private int position;

    //we use this url internal
    public String baseUrl = "about:blank";

    /**
     * Holds the url as parsed, possibly with surrounding whitespace, until getUrl trims it.
     */
    @Element(name = "url", required = false)
    private String url;

    @Element(name = "program", required = false)
    private Program program;

    @SuppressWarnings("WeakerAccess")
    private String segmentDescription;

    private String shortDescription;

    private String imageUrl;

    private String guid;

    private boolean isNewsFeed;

    /**
     * The converter turns the vimeoId element into a full player URL, so this field holds a URL,
     * and hasVideo tests that URL.
     */
    @Element(name = "vimeoId", required = false)
    @Convert(VimeoIdToUrlConverter.class)
    private String videoUrl;

    // DigitalArticule
    private final ArrayList<String> authors = new ArrayList<>();

    /**
     * Stays UNSPECIFIED unless a setter changes it.
     */
    private DisplayMethod mDisplayMethod = DisplayMethod.UNSPECIFIED;

    private Navigation selectNavigation = Navigation.UNKNOWN;

    private String onDemandSource;
    private String feedUrl;
    private String category;

    private String mPbsMmShowId;
    private String mPbsMmAssetId;

    private boolean mSelected;

    /**
     * Not part of equals or hashCode, so two segments with different internal ids can still be
     * equal.
     */
    private long mInternalId;

    //helper field
    private boolean initedUrl;

    /**
     * Left out of Java serialization, so both dates are null on a deserialized copy until they are
     * set again.
     */
    private transient ZonedDateTime startDate;
    private transient ZonedDateTime endDate;

    /**
     * Created lazily by extras(); reads should go through that method so they never see null.
     */
    private ExtrasService.SegmentExtra extras;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSegmentDescription() {
        return segmentDescription;
    }

    public void setSegmentDescription(String segmentDescription) {
        this.segmentDescription = segmentDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public Date getAirDate() {
        return airDate;
    }

    public void setAirDate(Date airDate) {
        this.airDate = airDate;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isHidePlayer() {
        return hidePlayer;
    }

    public void setHidePlayer(boolean hidePlayer) {
        this.hidePlayer = hidePlayer;
    }

    public boolean isFingerprinting() {
        return fingerprinting;
    }

    public void setFingerprinting(boolean fingerprinting) {
        this.fingerprinting = fingerprinting;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public Integer getOriginalLength() {
        return originalLength;
    }

    public void setOriginalLength(Integer originalLength) {
        this.originalLength = originalLength;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The first call trims and caches url through initUrl, and later calls return the cached
     * field. setUrl does not clear initedUrl, so a url set after the first getUrl call comes back
     * exactly as given.
     */
    public String getUrl() {
        return initedUrl ? url : initUrl();
    }

    private String initUrl() {
        initedUrl = true;
        return url == null ? null : (url = CharMatcher.whitespace().trimFrom(url));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isNewsFeed() {
        return isNewsFeed;
    }

    public void setNewsFeed(boolean newsFeed) {
        isNewsFeed = newsFeed;
    }

    /**
     * Returns the live list, so changes made by callers alter this segment and its equality.
     */
    public ArrayList<String> getAuthors() {
        return authors;
    }

    public void addAuthor(String author) {
        authors.add(author);
    }

    public DisplayMethod getDisplayMethod() {
        return mDisplayMethod;
    }

    public void setDisplayMethod(DisplayMethod mDisplayMethod) {
        this.mDisplayMethod = mDisplayMethod;
    }

    public Navigation getSelectNavigation() {
        return selectNavigation;
    }

    public void setSelectNavigation(Navigation selectNavigation) {
        this.selectNavigation = selectNavigation;
    }

    public String getOnDemandSource() {
        return onDemandSource;
    }

    public void setOnDemandSource(String onDemandSource) {
        this.onDemandSource = onDemandSource;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPbsMmShowId() {
        return mPbsMmShowId;
    }

    public void setPbsMmShowId(String mPbsMmShowId) {
        this.mPbsMmShowId = mPbsMmShowId;
    }

    public String getPbsMmAssetId() {
        return mPbsMmAssetId;
    }

    public void setPbsMmAssetId(String mPbsMmAssetId) {
        this.mPbsMmAssetId = mPbsMmAssetId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    public long getInternalId() {
        return mInternalId;
    }

    public void setInternalId(long mInternalId) {
        this.mInternalId = mInternalId;
    }

    public ZonedDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(ZonedDateTime startDate) {
        this.startDate = startDate;
    }

    public ZonedDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(ZonedDateTime endDate) {
        this.endDate = endDate;
    }

    /**
     * Returns the raw title, which is null when no title element was read.
     */
    @Override
    public String toString() {
        return title;
    }

    public boolean hasAudio() {
        return LangUtils.isNotEmpty(audioUrl);
    }

    public boolean hasVideo() {
        return LangUtils.isNotEmpty(videoUrl);
    }

    /**
     * Matches case-insensitively, so "rbmondemandlastepisode" counts too. A null onDemandSource
     * gives false.
     */
    public boolean isRBMOnDemandLastEpisode() {
        return "RBMOnDemandLastEpisode".equalsIgnoreCase(onDemandSource);
    }

    /**
     * SerializedName supplies the wire name for each screen. UNKNOWN has none, so it serves only
     * as the default.
     */
    public enum Navigation {
        @SerializedName("Live") LIVE_SCREEN,

        @SerializedName("News") NEWS_SCREEN,

        @SerializedName("OnDemand") ONDEMAND_SCREEN,

        @SerializedName("MemberBenefits") MEMBER_BENEFITS_SCREEN,

        @SerializedName("Bookmark") BOOKMARKS_SCREEN,

        @SerializedName("Search") SEARCH_SCREEN,

        @SerializedName("Stations") STATIONS_SCREEN,

        @SerializedName("Alarm") ALARM_SCREEN,

        @SerializedName("SleepTimer") SLEEP_TIMER_SCREEN,

        @SerializedName("HelpAndSupport") HELP_AND_SUPPORT_SCREEN,

        @SerializedName("AuthorizedLogin") AUTHORIZED_LOGIN,

        @SerializedName("AllegianceAuthorizedLogin") ALLEGIANCE_AUTHORIZED_LOGIN,

        @SerializedName("VoiceRecording") VOICE_RECORDING,

        @SerializedName("Donation") DONATION,

        UNKNOWN
    }

    /**
     * As with Navigation, only the annotated constants map to wire names.
     */
    public enum DisplayMethod {

        @SerializedName("InAppLink")
        IN_APP_LINK,

        @SerializedName("InAppDescription")
        IN_APP_DESCRIPTION,

        @SerializedName("InBrowserLink")
        IN_BROWSER_LINK,

        @SerializedName("InNewsRiverLink")
        IN_NEWS_RIVER_LINK,


        /**
         * when server didn't send us any displayMethod we will use this.
         */
        UNSPECIFIED

    }

    /**
     * Joins in list order, e.g. ["Ann", "Bo"] gives "Ann, Bo", and an empty list gives "". Guava's
     * Joiner throws NullPointerException if any author is null.
     */
    public String formatAuthors() {
        return Joiner.on(", ").join(authors);
    }

    /**
     * DFP detection runs once in the constructor from imageUrl, and that one flag then governs
     * both getImageUrl and getSummary.
     */
    public static class ShortInfo {

        /**
         * Shared by every ShortInfo and draws from the decimal digits only, so each suffix is
         * "&c=" followed by digits.
         */
        private static final Randoms.RndSeq<String> UID_RND = Randoms.onAlphabet("0123456789", 9);

        public final long internalId;
        public final String title;
        private final String imageUrl;
        public final boolean hasAudio;
        public final boolean hasVideo;
        public final String category;
        public final boolean selected;

        //dfp
        private final boolean dfp;
        /**
         * Stays null until generateNextDfpUid runs, so callers should generate a suffix before
         * reading the image url or summary of a DFP item.
         */
        private String dfpUidUrlPart;
        private final String summary;
        private final ZonedDateTime startDate;
        private final ZonedDateTime endDate;

        public ShortInfo(long internalId, String title, String imageUrl, boolean hasAudio, boolean hasVideo, String category, boolean selected, String summary, ZonedDateTime startDate, ZonedDateTime endDate) {
            this.internalId = internalId;
            this.title = title;
            this.imageUrl = imageUrl;
            this.hasAudio = hasAudio;
            this.hasVideo = hasVideo;
            this.category = category;
            this.selected = selected;
            this.summary = summary;
            this.startDate = startDate;
            this.endDate = endDate;
            this.dfp = isDfpUrl(imageUrl);
        }

        /**
         * Does nothing for non-DFP urls. For DFP urls each call draws a new value, so later
         * getImageUrl and getSummary calls return a different url than before.
         */
        public void generateNextDfpUid() {
            if (dfp) {
                updateAndGetDfpUidUrlPart();
            }
        }

        public String getImageUrl() {
            // For a DFP item the current suffix is appended, e.g. ".../gampad/ad?iu=x" becomes
            // ".../gampad/ad?iu=x&c=" plus the drawn digits. Other urls are returned unchanged.
            return dfp ? (imageUrl + dfpUidUrlPart) : imageUrl;
        }

        /**
         * Gets the same suffix as the image url whenever imageUrl is a DFP url, whatever the
         * summary contains.
         */
        public String getSummary() {
            return dfp ? (summary + dfpUidUrlPart) : summary;
        }

        public ZonedDateTime getStartDate() {
            return startDate;
        }

        public ZonedDateTime getEndDate() {
            return endDate;
        }

        /**
         * A plain substring test, so the marker may appear anywhere in the url. Null or empty urls
         * are checked first and give false.
         */
        private static boolean isDfpUrl(String imageUrl) {
            return LangUtils.isNotEmpty(imageUrl) && imageUrl.contains("pubads.g.doubleclick.net/gampad");
        }

        /**
         * Stores the new suffix as a side effect, so its return value is not needed for the state
         * change.
         */
        private String updateAndGetDfpUidUrlPart() {
            return dfpUidUrlPart = "&c=" + UID_RND.next();
        }
    }

    /**
     * All fields are final and set only in the constructor, so instances cannot change after
     * creation.
     */
    public static class Parent {
        public final String type;
        public final long id;
        public final String title;
        public final String apiLink;
        public final String htmlLink;

        public Parent(String type, long id, String title, String apiLink, String htmlLink) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.apiLink = apiLink;
            this.htmlLink = htmlLink;
        }

    }

    /**
     * Returns the same instance on every call once it has been created, so callers share and
     * mutate one extras object.
     */
    public ExtrasService.SegmentExtra extras() {
        if (extras == null) {
            extras = new ExtrasService.SegmentExtra();
        }
        return extras;
    }

    /**
     * getClass equality makes a subclass instance never equal a Segment. The comparison uses the
     * raw url field, which getUrl may already have trimmed, and it includes baseUrl.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Segment segment = (Segment) o;
        return expired == segment.expired &&
                fingerprinting == segment.fingerprinting &&
                hidePlayer == segment.hidePlayer &&
                length == segment.length &&
                Objects.equals(originalLength, segment.originalLength) &&
                position == segment.position &&
                isNewsFeed == segment.isNewsFeed &&
                mSelected == segment.mSelected &&
                Objects.equals(id, segment.id) &&
                Objects.equals(title, segment.title) &&
                Objects.equals(airDate, segment.airDate) &&
                Objects.equals(audioUrl, segment.audioUrl) &&
                Objects.equals(url, segment.url) &&
                Objects.equals(program, segment.program) &&
                Objects.equals(segmentDescription, segment.segmentDescription) &&
                Objects.equals(shortDescription, segment.shortDescription) &&
                Objects.equals(imageUrl, segment.imageUrl) &&
                Objects.equals(guid, segment.guid) &&
                Objects.equals(videoUrl, segment.videoUrl) &&
                Objects.equals(authors, segment.authors) &&
                mDisplayMethod == segment.mDisplayMethod &&
                Objects.equals(selectNavigation, segment.selectNavigation) &&
                Objects.equals(onDemandSource, segment.onDemandSource) &&
                Objects.equals(feedUrl, segment.feedUrl) &&
                Objects.equals(category, segment.category) &&
                Objects.equals(mPbsMmShowId, segment.mPbsMmShowId) &&
                Objects.equals(mPbsMmAssetId, segment.mPbsMmAssetId) &&
                Objects.equals(baseUrl, segment.baseUrl);
    }

    /**
     * Hashes the same set of fields that equals compares, so equal segments always get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, title, airDate, audioUrl, expired, fingerprinting, hidePlayer, length, originalLength, position, url, program, segmentDescription, shortDescription, imageUrl, guid, isNewsFeed, videoUrl, authors, mDisplayMethod, selectNavigation, onDemandSource, feedUrl, category, mPbsMmShowId, mPbsMmAssetId, mSelected, baseUrl);
    }

    /**
     * Keeps a bad air date from stopping the whole XML read. Any parse failure or other exception
     * is printed, and the epoch Date(0) is returned.
     */
    public static class AirDateConverter implements Converter<Date> {

        @Override
        public Date read(InputNode node) {
            try {
                final String value = node.getValue();
                // A missing or empty value fails here and ends in the epoch fallback below.
                return TimeUtils.getAirDateFormat().parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new Date(0);
        }

        @Override
        public void write(OutputNode outputNode, Date date) {
            // Writes Date.toString() in upper case, a format fixed by java.util.Date and separate
            // from the format read() parses.
            outputNode.setValue(date.toString().toUpperCase());
        }

    }

    public static class VimeoIdToUrlConverter implements Converter<String> {

        @Override
        public String read(InputNode node) throws Exception {
            // Only the id text is read from the node, and the stored value is the URL built by the
            // Vimeo helper.
            return Vimeo.makeVimeoPlayerUrl(node.getValue());
        }

        @Override
        public void write(OutputNode outputNode, String video) {
            // Reading is the only supported direction, so any attempt to write this element
            // through this converter throws.
            throw new UnsupportedOperationException();
        }

    }

}
