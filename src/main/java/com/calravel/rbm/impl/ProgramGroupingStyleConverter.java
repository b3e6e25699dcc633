package com.calravel.rbm.impl;

import com.calravel.rbm.data.Program;

import java.util.Locale;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Reads how a program groups its segments (SEPARATE, DAY, WEEK, MONTH, YEAR) in any case;
 * missing or unknown values give null.
 */
public class ProgramGroupingStyleConverter implements Converter<Program.ProgramGroupingStyle> {

    public static Program.ProgramGroupingStyle parse(String value) {
        if (value == null) return null;
        try {
            return Program.ProgramGroupingStyle.valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Program.ProgramGroupingStyle read(InputNode node) throws Exception {
        return parse(node.getValue());
    }

    @Override
    public void write(OutputNode node, Program.ProgramGroupingStyle value) {
        node.setValue(value.name());
    }
}
