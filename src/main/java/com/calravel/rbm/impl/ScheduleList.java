package com.calravel.rbm.impl;

import com.calravel.rbm.data.Schedule;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "schedules" xml root of the daily live schedule (/stations/{id}/schedules.xml): one "schedule" per entry.
 */
@Root(name = "schedules", strict = false)
public class ScheduleList extends ListResponse<Schedule> {
    @ElementList(entry = "schedule", inline = true, required = false)
    private List<Schedule> items;

    @Override
    public List<Schedule> list() {
        return items;
    }
}
