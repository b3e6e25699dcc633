/*
 * Holds one stream element parsed by Simple XML and exposes it read-only through getters;
 * Station.getDefaultStream reads the default flag to choose among a station's streams.
 */
package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "stream" xml node: one live audio stream of a station.
 */
@Root(name = "stream", strict = false)
public class Stream implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "id", required = false)
    private int id;
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "url", required = false)
    private String url;
    /**
     * Boxed, so an absent bitrate is null rather than 0.
     */
    @Element(name = "bitrate", required = false)
    private Integer bitrate;
    @Element(name = "codec", required = false)
    private Codec codec;
    /**
     * False when the element is absent.
     */
    @Element(name = "default", required = false)
    private boolean defaultStream;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public Codec getCodec() {
        return codec;
    }

    public boolean isDefault() {
        return defaultStream;
    }
}
