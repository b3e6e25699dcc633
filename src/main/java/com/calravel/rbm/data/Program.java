/*
 * Serializable model of the program XML element, mapped by Simple XML with strict off so that
 * unknown elements are ignored and every mapped element is optional. Getters supply defaults where
 * values may be missing: display order 100, popularity 0 and grouping style SEPARATE. Equality and
 * hashing use only the title, so programs with different ids but the same title collide in sets
 * and maps. Segments are copied when set and exposed read-only.
 */
package com.calravel.rbm.data;

import com.annimon.stream.Objects;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.impl.MediaTypeConverter;
import com.calravel.rbm.impl.ProgramGroupingStyleConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * "program" xml node
 */
@Root(name = "program", strict = false)
public class Program implements Serializable {
    public static final String LAST_OPENED_FIELD_NAME = "lastOpened";

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 2236845323569586520L;

    /**
     * The lists start empty, so a response without these elements leaves empty lists rather than
     * null.
     */
    @ElementList(name = "audio-insert-times", required = false)
    private List<AudioInsertTime> audioInsertTimes = new ArrayList<>();
    @ElementList(name = "segments", required = false)
    private List<Segment> segments = new ArrayList<>();
    @Element(name = "auto-segue", required = false)
    private boolean autoSegue;
    @Element(name = "bookmarkable", required = false)
    private boolean bookmarkable;
    @Element(name = "cove-feed", required = false)
    private boolean coveFeed;
    @Element(name = "cove-nola-root", required = false)
    private String coveNolaRoot = "";
    @Element(name = "direct-feed", required = false)
    private boolean directFeed;
    @Element(name = "direct-feed-url", required = false)
    private String directFeedUrl;
    /**
     * Boxed types for display order, id and popularity let a missing element stay null; the
     * getters turn null into a default.
     */
    @Element(name = "display-order", required = false)
    private Integer displayOrder;
    @Element(name = "enabled", required = false)
    private boolean enabled;
    @Element(name = "id", required = false)
    private Integer id;
    @Element(name = "mm-show-id", required = false)
    private String mShowId;
    @Element(name = "mm-slug", required = false)
    private String mSlug;
    @Element(name = "network", required = false)
    private Network network;
    @Element(name = "popularity-score", required = false)
    private Integer popularityScore;
    @Element(name = "program-logo-header", required = false)
    private String programLogo;

    /**
     * The text of these two elements is mapped to the enums by the named converter classes instead
     * of by Simple XML's default handling.
     */
    @Element(name = "segment-grouping-style", required = false)
    @Convert(value= ProgramGroupingStyleConverter.class)
    private ProgramGroupingStyle groupingStyle;
    @Element(name = "media-type", required = false)
    @Convert(value= MediaTypeConverter.class)
    private RbmApi.MediaType mediaType;
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "url", required = false)
    private String url;

    /**
     * Simple XML creates instances reflectively through this constructor before it fills the
     * fields.
     */
    @SuppressWarnings("unused")
    public Program() {
    }

    /**
     * This constructor leaves title null, and equality uses only the title, so new
     * Program(1).equals(new Program(2)) is true.
     */
    public Program(Integer id) {
        this.id = id;
    }

    public Program(String title) {
        this.title = title;
    }

    /**
     * A program without display-order gets 100, so it orders after any program that has an
     * explicit lower value.
     */
    public int getDisplayOrder() {
        return displayOrder != null ? displayOrder : 100;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Deprecated
    public boolean isCoveFeed() {
        return coveFeed;
    }

    public void setCoveFeed(boolean coveFeed) {
        this.coveFeed = coveFeed;
    }

    /**
     * Determine if program can be bookmarked by the end user
     *
     * @return true if program can be bookmarked
     */
    public boolean isBookmarkable() {
        return bookmarkable;
    }

    public void setBookmarkable(boolean bookmarkable) {
        this.bookmarkable = bookmarkable;
    }

    public String getDirectFeedUrl() {
        return directFeedUrl;
    }

    public void setDirectFeedUrl(String directFeedUrl) {
        this.directFeedUrl = directFeedUrl;
    }

    /**
     * A missing popularity-score counts as 0.
     */
    public int getPopularityScore() {
        return popularityScore != null ? popularityScore : 0;
    }

    public void setPopularityScore(Integer popularityScore) {
        this.popularityScore = popularityScore;
    }

    public RbmApi.MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(RbmApi.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return true if feed is direct
     */
    public boolean isDirectFeed() {
        return directFeed;
    }

    public void setDirectFeed(final boolean directFeed) {
        this.directFeed = directFeed;
    }

    public String getProgramLogo() {
        return programLogo;
    }

    public void setProgramLogo(String programLogo) {
        this.programLogo = programLogo;
    }

    public List<AudioInsertTime> getAudioInsertTimes() {
        return audioInsertTimes;
    }

    public void setAudioInsertTimes(List<AudioInsertTime> audioInsertTimes) {
        this.audioInsertTimes = audioInsertTimes;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public List<Segment> getSegments() {
        // The view rejects changes with UnsupportedOperationException. A later setSegments
        // replaces the backing list, so a view taken earlier keeps showing the old segments.
        return Collections.unmodifiableList(segments);
    }

    public void setSegments(List<Segment> segs) {
        // The copy keeps later edits to the caller's list from reaching this program; a null
        // argument throws NullPointerException.
        segments = new ArrayList<>(segs);
    }

    @Override
    public String toString() {
        // Returns null when no title is set.
        return this.title;
    }

    public void setGroupingStyle(ProgramGroupingStyle style) {
        groupingStyle = style;
    }

    public ProgramGroupingStyle getGroupingStyle() {
        // A missing segment-grouping-style element, or a null set through setGroupingStyle, reads
        // as SEPARATE.
        return groupingStyle != null ? groupingStyle : ProgramGroupingStyle.SEPARATE;
    }

    public static enum ProgramGroupingStyle {
        SEPARATE,
        DAY,
        WEEK,
        MONTH,
        YEAR
    }

    /**
     * Returns if programs are equal. They are equal when they have same title.
     *
     * @param o object to compare with
     * @return true if object is same Program instance or the object's title equals to current one.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Program) {
            Program p = (Program) o;
            // Two programs with null titles are equal, because Objects.equals treats two nulls as
            // equal.
            return Objects.equals(title, p.title);
        } else {
            // For an argument that is not a Program, Object.equals compares identity, which is
            // false here.
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // The hash matches equals: equal titles give equal hashes, and a null title hashes to 0.
        return title != null ? title.hashCode() : 0;
    }

    public String getCoveNolaRoot() {
        return coveNolaRoot;
    }

    public void setCoveNolaRoot(String coveNolaRoot) {
        this.coveNolaRoot = coveNolaRoot;
    }

    public boolean isAutoSegue() {
        return autoSegue;
    }

    public void setAutoSegue(boolean autoSegue) {
        this.autoSegue = autoSegue;
    }

    public String getShowId() {
        return mShowId;
    }

    public void setShowId(String showId) {
        mShowId = showId;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        mSlug = slug;
    }

    public boolean isShow() {
        // A program counts as a show when mm-show-id is present and not empty.
        return LangUtils.isNotEmpty(mShowId);
    }

    public boolean isEnabled() {
        // enabled has no setter, so it is set only from the enabled element and stays false when
        // that element is absent.
        return enabled;
    }
}
