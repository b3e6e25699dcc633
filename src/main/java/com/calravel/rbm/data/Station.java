/*
 * Holds one station parsed by Simple XML. Every element is optional, so an absent element leaves
 * its field at the initializer or the Java default (0, false, null). The list getters return a
 * fresh empty list when a list field is null. The lookup methods (default stream, grid layout,
 * underwriting by id, member-only content) walk those lists in document order and return the first
 * match. Equality and hashing use only the id, while natural ordering goes through
 * ByDisplayNameComparator, which compares display names case-insensitively.
 */
package com.calravel.rbm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "station" xml node: a radio station with its live streams, live-screen layouts, sponsor
 * campaigns, news feeds and the sources of its schedule, on-demand and now-playing data. A
 * station that lists child station ids in station-channel-order is the parent of those channels.
 */
@Root(name = "station", strict = false)
public class Station implements Serializable, Comparable<Station> {

    private static final long serialVersionUID = 1L;

    /**
     * 0 when the element is absent; equals and hashCode rely on this value alone.
     */
    @Element(name = "id", required = false)
    private int id;
    @Element(name = "name", required = false)
    private String name;
    /**
     * Read through getDisplayName, which falls back to name when this is null.
     */
    @Element(name = "display-name", required = false)
    private String displayName;
    @Element(name = "tagline", required = false)
    private String tagline;
    @Element(name = "format", required = false)
    private String format;
    @Element(name = "url", required = false)
    private String url;
    @Element(name = "state", required = false)
    private String state;
    /**
     * Boxed like longitude, so a missing coordinate stays null instead of reading as 0.
     */
    @Element(name = "latitude", required = false)
    private Double latitude;
    @Element(name = "longitude", required = false)
    private Double longitude;
    @Element(name = "time-zone", required = false)
    private String timeZone;
    /**
     * Boxed so an absent offset stays null rather than looking like GMT.
     */
    @Element(name = "time-zone-offset", required = false)
    private Integer timeZoneOffset;
    /**
     * Null when absent, unlike the int fields, which become 0.
     */
    @Element(name = "station-group-order", required = false)
    private Integer stationGroupOrder;
    /**
     * Holds the value of each station-id child in document order.
     */
    @ElementList(name = "station-channel-order", entry = "station-id", required = false)
    private List<Integer> stationChannelOrder = new ArrayList<>();
    /**
     * Only the station-wide flag; hasAuthenticatedLiveContent also looks at the layouts' own
     * modes.
     */
    @Element(name = "authenticated-live-content", required = false)
    private boolean authenticatedLiveContent;

    /**
     * Filled from the children of streams; getStreams guards against this being null.
     */
    @ElementList(name = "streams", required = false)
    private List<Stream> streams = new ArrayList<>();
    @ElementList(name = "station-layouts", required = false)
    private List<StationLayout> stationLayouts = new ArrayList<>();
    @ElementList(name = "underwritings", required = false)
    private List<Underwriting> underwritings = new ArrayList<>();
    /**
     * Seconds; getRefreshUnderwritingDelayMillis converts it.
     */
    @Element(name = "refresh-underwriting-delay", required = false)
    private int refreshUnderwritingDelay;
    @ElementList(name = "news-feeds", required = false)
    private List<NewsFeed> newsFeeds = new ArrayList<>();
    @Element(name = "news-feeds-segments-to-display", required = false)
    private int newsFeedsSegmentsToDisplay;

    /**
     * Stays "None" when the element is absent, which Stations.hasSchedule reads as no schedule.
     */
    @Element(name = "schedule-live-source", required = false)
    private String scheduleLiveSource = "None";
    @Element(name = "schedule-key", required = false)
    private String scheduleKey;
    /**
     * Also stays "None" when the element is absent.
     */
    @Element(name = "on-demand-source", required = false)
    private String onDemandSource = "None";
    @Element(name = "pbs-on-demand", required = false)
    private boolean pbsOnDemand;

    @Element(name = "display-live-stream-content", required = false)
    private boolean displayLiveStreamContent;
    @Element(name = "display-live-stream-format", required = false)
    private NpDataFormat displayLiveStreamFormat;
    @Element(name = "display-live-stream-url", required = false)
    private String displayLiveStreamUrl;
    @Element(name = "display-live-stream-mapping", required = false)
    private String displayLiveStreamMapping;

    @Element(name = "header-logo-url", required = false)
    private String headerLogoUrl;
    @Element(name = "active-header-logo-url", required = false)
    private String activeHeaderLogoUrl;
    @Element(name = "channel-logo", required = false)
    private String channelLogo;
    @Element(name = "channel-active-logo", required = false)
    private String channelActiveLogo;
    @Element(name = "channel-inactive-logo", required = false)
    private String channelInactiveLogo;
    @Element(name = "full-large-logo-url", required = false)
    private String fullLargeLogoUrl;
    @Element(name = "logo-chromecast-url", required = false)
    private String logoChromecastUrl;

    @Element(name = "donation-phone", required = false)
    private String donationPhone;
    @Element(name = "sms-donation-number", required = false)
    private String smsDonationNumber;
    @Element(name = "sms-donation-text", required = false)
    private String smsDonationText;
    @Element(name = "sms-donation-message", required = false)
    private String smsDonationMessage;
    @Element(name = "facebook-account", required = false)
    private String facebookAccount;
    @Element(name = "twitter-account", required = false)
    private String twitterAccount;
    @Element(name = "feedback-email", required = false)
    private String feedbackEmail;
    @Element(name = "feedback-phone", required = false)
    private String feedbackPhone;
    @Element(name = "feedback-email-subject", required = false)
    private String feedbackEmailSubject;
    @Element(name = "renewal-url", required = false)
    private String renewalUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null only when both display-name and name are absent; toString and the comparator depend on
     * this.
     */
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    public String getTagline() {
        return tagline;
    }

    public String getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }

    /**
     * State (region) the station is in, for the station directory.
     */
    public String getState() {
        return state;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Zone id such as "America/New_York".
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Offset from GMT in hours.
     */
    public Integer getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public Integer getStationGroupOrder() {
        return stationGroupOrder;
    }

    /**
     * Ids of the child channels, in order; empty for a station without channels.
     */
    public List<Integer> getStationChannelOrder() {
        // A null field yields a new list each call, so additions to that list are not kept on the
        // station.
        return stationChannelOrder != null ? stationChannelOrder : new ArrayList<Integer>();
    }

    /**
     * The live streams need a signed-in member.
     */
    public boolean isAuthenticatedLiveContent() {
        return authenticatedLiveContent;
    }

    /**
     * Some of the station's content (its live streams or a layout) is for signed-in members.
     */
    public boolean hasAuthenticatedLiveContent() {
        // The station-wide flag answers without looking at layouts; otherwise the first layout
        // whose mode is displayAuthenticated decides, and a null mode counts as open.
        if (authenticatedLiveContent) return true;
        for (StationLayout layout : getStationLayouts()) {
            if (layout.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated) {
                return true;
            }
        }
        return false;
    }

    public List<Stream> getStreams() {
        return streams != null ? streams : new ArrayList<Stream>();
    }

    /**
     * The stream marked default, else the first one; null without streams.
     */
    public Stream getDefaultStream() {
        List<Stream> all = getStreams();
        // The first stream flagged default wins even if later ones are flagged too; e.g. [A,
        // B(default), C(default)] gives B.
        for (Stream stream : all) {
            if (stream.isDefault()) return stream;
        }
        // Reached only when no stream is flagged, so [A, B] without flags gives A and an empty
        // list gives null.
        return all.isEmpty() ? null : all.get(0);
    }

    public List<StationLayout> getStationLayouts() {
        return stationLayouts != null ? stationLayouts : new ArrayList<StationLayout>();
    }

    /**
     * The layout holding the PBS program grid, or null.
     */
    public StationLayout findGridSchedule() {
        for (StationLayout layout : getStationLayouts()) {
            // Uses the shared predicate, so the first layout of type "PBS Schedule" in list order
            // is returned.
            if (StationLayout.IS_GRID_SCHEDULE.apply(layout)) return layout;
        }
        return null;
    }

    public List<Underwriting> getUnderwritings() {
        return underwritings != null ? underwritings : new ArrayList<Underwriting>();
    }

    public Underwriting findUnderwritingById(int underwritingId) {
        // The first campaign with that id in list order is returned; null when none matches.
        for (Underwriting u : getUnderwritings()) {
            if (u.getUnderwritingId() == underwritingId) return u;
        }
        return null;
    }

    public long getRefreshUnderwritingDelayMillis() {
        // The 1000L makes the product a long, so large second counts cannot overflow int; e.g. 30
        // gives 30000.
        return refreshUnderwritingDelay * 1000L;
    }

    public List<NewsFeed> getNewsFeeds() {
        return newsFeeds != null ? newsFeeds : new ArrayList<NewsFeed>();
    }

    public int getNewsFeedsSegmentsToDisplay() {
        return newsFeedsSegmentsToDisplay;
    }

    /**
     * "RBMSchedule", "PBSSchedule" or "None".
     */
    public String getScheduleLiveSource() {
        return scheduleLiveSource;
    }

    public String getScheduleKey() {
        return scheduleKey;
    }

    public String getOnDemandSource() {
        return onDemandSource;
    }

    public boolean isPbsOnDemand() {
        return pbsOnDemand;
    }

    public boolean isDisplayLiveStreamContent() {
        return displayLiveStreamContent;
    }

    public NpDataFormat getDisplayLiveStreamFormat() {
        return displayLiveStreamFormat;
    }

    public String getDisplayLiveStreamUrl() {
        return displayLiveStreamUrl;
    }

    public String getDisplayLiveStreamMapping() {
        return displayLiveStreamMapping;
    }

    public String getHeaderLogoUrl() {
        return headerLogoUrl;
    }

    public String getActiveHeaderLogoUrl() {
        return activeHeaderLogoUrl;
    }

    public String getChannelLogo() {
        return channelLogo;
    }

    public String getChannelActiveLogo() {
        return channelActiveLogo;
    }

    public String getChannelInactiveLogo() {
        return channelInactiveLogo;
    }

    public String getFullLargeLogoUrl() {
        return fullLargeLogoUrl;
    }

    public String getLogoChromecastUrl() {
        return logoChromecastUrl;
    }

    public String getDonationPhone() {
        return donationPhone;
    }

    public String getSmsDonationNumber() {
        return smsDonationNumber;
    }

    public String getSmsDonationText() {
        return smsDonationText;
    }

    public String getSmsDonationMessage() {
        return smsDonationMessage;
    }

    public String getFacebookAccount() {
        return facebookAccount;
    }

    public String getTwitterAccount() {
        return twitterAccount;
    }

    public String getFeedbackEmail() {
        return feedbackEmail;
    }

    public String getFeedbackPhone() {
        return feedbackPhone;
    }

    public String getFeedbackEmailSubject() {
        return feedbackEmailSubject;
    }

    public String getRenewalUrl() {
        return renewalUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Any Station with the same id is equal, whatever its other fields hold.
        return this == o || o instanceof Station && ((Station) o).id == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, consistent with equals.
        return id;
    }

    @Override
    public String toString() {
        // May return null when the station has neither display-name nor name.
        return getDisplayName();
    }

    /**
     * Alphabetical by display name.
     */
    @Override
    public int compareTo(Station another) {
        // Builds a comparator per call; the sign follows the case-insensitive order of the display
        // names.
        return new ByDisplayNameComparator().compare(this, another);
    }

    public static class ByDisplayNameComparator implements Comparator<Station> {
        @Override
        public int compare(Station lhs, Station rhs) {
            // Null display names count as the empty string, so such stations sort before any named
            // one.
            String l = lhs.getDisplayName() == null ? "" : lhs.getDisplayName();
            String r = rhs.getDisplayName() == null ? "" : rhs.getDisplayName();
            // Case is ignored, so "wxyz" and "WXYZ" compare as 0.
            return l.compareToIgnoreCase(r);
        }
    }
}
