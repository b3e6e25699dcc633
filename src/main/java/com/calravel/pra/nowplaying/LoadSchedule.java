/*
 * Caches each station's remote schedule in a static map and finds the program on air now. call
 * fetches the schedule for the station's current local time and stores it; getProgramName reads
 * the cache and, on a miss, starts that load on an io thread and returns an empty string. A
 * matched title is also recorded in STATION_CURRENT_PROGRAM_MAP.
 */
package com.calravel.pra.nowplaying;

import android.util.SparseArray;

import com.calravel.App;
import com.calravel.rbm.data.Schedule;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.service.ProgramDataProvider;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class LoadSchedule implements Callable<List<Schedule>> {
    /**
     * Keyed by station id; synchronized because call runs on an io thread while getProgramName may
     * run on another.
     */
    private static final SparseArray<List<Schedule>> STATION_SCHEDULE_MAP = new SparseArray<>();
    /**
     * Written by getProgramName without locking; holds "" for a station until a match is found.
     */
    public static final SparseArray<String> STATION_CURRENT_PROGRAM_MAP = new SparseArray<>();

    private final Station mStation;

    public LoadSchedule(Station station){
        mStation = station;
    }

    @Override public List<Schedule> call() {
        Station station = mStation;
        List<Schedule> schedule = new ProgramDataProvider(App.getStationsService()).getRemoteSchedules(station, new DateTime(TimeUtils.getLocalTime(new Date(), station.getTimeZone())).toDate());

        synchronized (STATION_SCHEDULE_MAP) {
            STATION_SCHEDULE_MAP.put(station.getId(), schedule);
        }

        return schedule;
    }

    public static String getProgramName(Station station) {
        int stationId = station.getId();
        List<Schedule> scheduleMap;
        synchronized (STATION_SCHEDULE_MAP) {
            scheduleMap = STATION_SCHEDULE_MAP.get(stationId);
        }

        // Without a cached schedule the empty name is also stored as the current program, and
        // the schedule is loaded in the background for the next call.
        if( scheduleMap == null ){
            STATION_CURRENT_PROGRAM_MAP.put(stationId, "");
            // onErrorComplete swallows a failed load, so the cache stays empty and the next call
            // starts another load.
            Completable.fromCallable(new LoadSchedule(station)).subscribeOn(Schedulers.io()).onErrorComplete().subscribe();

            return "";
        } else {
            String programName = "";

            Date startDate = new DateTime(TimeUtils.getLocalTime(new Date(), station.getTimeZone())).toDate();
            // endDate and startDate are both now in the station's local time; a program
            // must start before the latter and end after the former.
            Date endDate = startDate;

            // Entries are checked in list order and the first one covering now wins; both
            // comparisons are strict, so a program from 09:00 to 11:00 matches at 10:15 but not at
            // exactly 09:00.
            for (Schedule schedule : scheduleMap) {
                Date scheduleStart = TimeUtils.toDate(schedule.getStartTime(), endDate, false);
                Date scheduleEnd = TimeUtils.toDate(schedule.getEndTime(), endDate, true);

                if (scheduleStart.before(startDate) && scheduleEnd.after(endDate)) {
                    programName = schedule.getProgramSchedule().getTitle();
                    STATION_CURRENT_PROGRAM_MAP.put(stationId, programName);

                    break;
                }
            }

            // "" when no entry covers now; the current-program map then keeps its previous value.
            return programName;
        }
    }
}
