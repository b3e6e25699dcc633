package com.calravel.rbm.api;

import com.calravel.rbm.data.Program;

import java.util.List;

/**
 * A station's on-demand programs with their latest segments.
 */
public class OnDemandOverview {
    private final List<Program> programs;

    public OnDemandOverview(List<Program> programs) {
        this.programs = programs;
    }

    public List<Program> getPrograms() {
        return programs;
    }
}
