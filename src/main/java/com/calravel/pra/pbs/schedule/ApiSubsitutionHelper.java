package com.calravel.pra.pbs.schedule;

import com.calravel.App;
import com.calravel.commons.lang.Strings;
import com.calravel.pra.pbs.schedule.model.Feed;
import com.calravel.pra.pbs.schedule.model.Listing;
import com.calravel.pra.pbs.schedule.model.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.TimeUtils;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Stands in for the TV schedule service with the station's own live schedule from the RBM
 * backend, shaped as a TV schedule day.
 */
final class ApiSubsitutionHelper {

    private static final long MINUTES_PER_DAY = 24 * 60;

    private ApiSubsitutionHelper() {
    }

    static PbsScheduleApi createRbmSubstitution() {
        return (key, scheduleCallSign, date) -> Single.fromCallable(() -> rbmSchedule(scheduleCallSign, date))
                .subscribeOn(Schedulers.io());
    }

    /**
     * One feed, named after the call sign, from the first station that carries it as its schedule
     * key or as the key of one of its layouts; no such station gives no feeds.
     */
    private static Schedule rbmSchedule(String scheduleCallSign, DateTime date) {
        final Schedule schedule = new Schedule();
        schedule.feeds = new ArrayList<>();
        final Station station = findStation(scheduleCallSign);
        if (station != null) {
            final Feed feed = new Feed();
            feed.short_name = scheduleCallSign;
            feed.listings = toListings(App.getStationsService().getLiveSchedule(station.getId(), date.toDate()));
            schedule.feeds.add(feed);
        }
        return schedule;
    }

    private static Station findStation(String scheduleCallSign) {
        for (Station station : App.ctx().model().getStations()) {
            if (Strings.equalsIgnoreCase(station.getScheduleKey(), scheduleCallSign)) {
                return station;
            }
            for (StationLayout layout : station.getStationLayouts()) {
                if (Strings.equalsIgnoreCase(layout.getPbsScheduleKey(), scheduleCallSign)) {
                    return station;
                }
            }
        }
        return null;
    }

    /**
     * Start "hh:mm:ss AM" becomes "HHmm"; the length runs to the end time, an end at or before the
     * start being the next midnight or later.
     */
    private static List<Listing> toListings(List<com.calravel.rbm.data.Schedule> rbmSchedules) {
        if (rbmSchedules == null) {
            return Collections.emptyList();
        }
        final SimpleDateFormat hhmm = new SimpleDateFormat("HHmm", Locale.US);
        final List<Listing> listings = new ArrayList<>(rbmSchedules.size());
        for (com.calravel.rbm.data.Schedule s : rbmSchedules) {
            final Date start = TimeUtils.toTime(s.getStartTime());
            final Date end = TimeUtils.toTime(s.getEndTime());
            long minutes = (end.getTime() - start.getTime()) / 60000;
            if (minutes <= 0) {
                minutes += MINUTES_PER_DAY;
            }
            final Listing listing = new Listing();
            listing.start_time = hhmm.format(start);
            listing.minutes = (int) minutes;
            if (s.getProgramSchedule() != null) {
                listing.title = s.getProgramSchedule().getTitle();
                if (s.getProgramSchedule().getId() != null) {
                    listing.program_id = s.getProgramSchedule().getId();
                }
            }
            if (s.getProgramId() != null) {
                listing.program_id = s.getProgramId();
            }
            listings.add(listing);
        }
        return listings;
    }
}
