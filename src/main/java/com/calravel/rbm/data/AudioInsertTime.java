package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "audio-insert-time" xml node: an offset in a program's audio where an insert may be played.
 */
@Root(name = "audio-insert-time", strict = false)
public class AudioInsertTime implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "id", required = false)
    private Integer id;
    @Element(name = "time", required = false)
    private Integer time;

    public Integer getId() {
        return id;
    }

    public Integer getTime() {
        return time;
    }
}
