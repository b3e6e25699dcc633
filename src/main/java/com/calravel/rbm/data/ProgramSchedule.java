package com.calravel.rbm.data;

import java.util.Date;

import org.simpleframework.xml.Root;

/**
 * "program-schedule" xml node: the program a schedule entry airs (id, title, url). The program
 * grid also builds its cells from it, with the station, the length in minutes and the day.
 */
@Root(name = "program-schedule", strict = false)
public class ProgramSchedule extends Program {

    private static final long serialVersionUID = 1L;

    private int stationId;
    private Integer duration;
    private Date date;

    public ProgramSchedule() {
    }

    public ProgramSchedule(int stationId, String title, Integer duration, Date date, String url) {
        this.stationId = stationId;
        this.duration = duration;
        this.date = date;
        setTitle(title);
        setUrl(url);
    }

    public int getStationId() {
        return stationId;
    }

    /**
     * Length in minutes.
     */
    public int getDuration() {
        return duration != null ? duration : 0;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Text of the program grid cell.
     */
    public String getName() {
        return getTitle();
    }
}
