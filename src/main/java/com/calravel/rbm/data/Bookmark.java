package com.calravel.rbm.data;

import com.calravel.rbm.impl.TimeUtils;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * "bookmark" xml node: a segment or program the user marked. A bookmark made by time has no
 * segment until the segment airs; segment-expected-at then tells when it will be available.
 */
@Root(name = "bookmark", strict = false)
public class Bookmark {
    @Element(name = "id", required = false)
    private int id;
    @Element(name = "segment", required = false)
    private Segment segment;
    @Element(name = "program", required = false)
    private Program program;
    @Element(name = "segment-expected-at", required = false)
    @Convert(DateTimeConverter.class)
    private Date segmentExpectedAt;

    public int getId() {
        return id;
    }

    public Segment getSegment() {
        return segment;
    }

    public Program getProgram() {
        return program;
    }

    public Date getSegmentExpectedAt() {
        return segmentExpectedAt;
    }

    /**
     * Reads and writes "yyyy-MM-dd'T'HH:mm:ssZ" values, the form bookmark requests use.
     */
    public static class DateTimeConverter implements Converter<Date> {
        @Override
        public Date read(InputNode node) throws Exception {
            return TimeUtils.getHttpDateFormat().parse(node.getValue());
        }

        @Override
        public void write(OutputNode node, Date value) {
            node.setValue(TimeUtils.getHttpDate(value));
        }
    }
}
