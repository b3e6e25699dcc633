package com.calravel.rbm.data;

import com.calravel.rbm.impl.TimeUtils;

import java.util.Comparator;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "schedule" xml node: one entry of a station's daily live schedule. Start and end are clock
 * times such as "09:30:00 PM"; an end of "12:00:00 AM" is the midnight that closes the day.
 */
@Root(name = "schedule", strict = false)
public class Schedule {
    @Element(name = "start-time", required = false)
    private String startTime;
    @Element(name = "end-time", required = false)
    private String endTime;
    @Element(name = "program-schedule", required = false)
    private ProgramSchedule programSchedule;

    private Integer programId;
    private int stationId;
    private Date day;

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public ProgramSchedule getProgramSchedule() {
        return programSchedule;
    }

    public void setProgramSchedule(ProgramSchedule programSchedule) {
        this.programSchedule = programSchedule;
    }

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    public int getStationId() {
        return stationId;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    /**
     * Orders by the clock time of the start.
     */
    public static class ComparatorByStartTime implements Comparator<Schedule> {
        @Override
        public int compare(Schedule lhs, Schedule rhs) {
            return TimeUtils.toTime(lhs.getStartTime()).compareTo(TimeUtils.toTime(rhs.getStartTime()));
        }
    }
}
