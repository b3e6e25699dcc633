/*
 * Holds one schedule entry: its texts, its length in minutes and its start, both as an
 * hours-then-minutes string and as a DateTime. It also answers whether a moment falls inside the
 * entry's half-open time span.
 */
package com.calravel.pra.pbs.schedule.model;

import com.calravel.rbm.data.Program;

import org.joda.time.DateTime;

public class Listing {
    public String title;
    public String description;
    public String episode_description;
    public int minutes;
    public String start_time;
    public int program_id;

    public String nola_root;
    public DateTime dateTime;
    public Program program;

    @Override
    public String toString() {
        return String.format("Listing{title='%s', start_time='%s', minutes=%d}", title, start_time, minutes);
    }


    /**
     * Reads the first two characters as hours and the rest as minutes, so "1430" gives 14*60+30 =
     * 870. A start_time shorter than two characters, or one with non-digits, throws.
     */
    public int getStartTimeMinutes() {
        int hour = Integer.parseInt(start_time.substring(0, 2));
        int min = Integer.parseInt(start_time.substring(2));

        return (hour * 60) + min;
    }

    /**
     * True when dateTime <= time < finish. A time equal to the finish therefore belongs to the
     * following listing. Needs dateTime to be set.
     */
    public boolean checkTime(DateTime time) {
        return  dateTime.compareTo(time) <= 0 && time.compareTo(getFinishTime()) < 0;
    }

    public DateTime getFinishTime(){
        return dateTime.plusMinutes(minutes);
    }
}
