package com.calravel.rbm.impl;

import com.calravel.rbm.data.Program;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * "programs" xml root of the on-demand programs (/programs.xml, /v2/stations/{id}/programs.xml): one "program" per entry.
 */
@Root(name = "programs", strict = false)
public class ProgramList extends ListResponse<Program> {
    @ElementList(entry = "program", inline = true, required = false)
    private List<Program> items;

    @Override
    public List<Program> list() {
        return items;
    }
}
