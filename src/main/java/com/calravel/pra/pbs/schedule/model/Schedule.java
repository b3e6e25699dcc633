package com.calravel.pra.pbs.schedule.model;

import com.calravel.commons.lang.Strings;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A day of TV listings for one call sign, one feed per channel.
 */
public class Schedule {
    public List<Feed> feeds;

    /**
     * The day the listings belong to; not part of the response, so Gson leaves it alone.
     */
    private transient DateTime date;

    public DateTime getDate() {
        return date;
    }

    /**
     * Sets the day and gives every listing its start: that day's midnight plus its "HHmm" start
     * time, in the device's time zone.
     */
    public void setDate(DateTime date) {
        this.date = date;
        if (feeds == null) {
            return;
        }
        final DateTime dayStart = date.withTimeAtStartOfDay();
        for (Feed feed : feeds) {
            if (feed.listings == null) {
                continue;
            }
            for (Listing listing : feed.listings) {
                listing.dateTime = dayStart.plusMinutes(listing.getStartTimeMinutes());
            }
        }
    }

    /**
     * The listings of the channel whose short name matches, ignoring case; the first feed stands
     * in when none matches, and no feeds give an empty list.
     */
    public List<Listing> searchFeedListingsByShortName(String shortName) {
        if (feeds == null || feeds.isEmpty()) {
            return Collections.emptyList();
        }
        Feed found = feeds.get(0);
        for (Feed feed : feeds) {
            if (Strings.equalsIgnoreCase(feed.short_name, shortName)) {
                found = feed;
                break;
            }
        }
        return found.listings != null ? found.listings : Collections.<Listing>emptyList();
    }
}
