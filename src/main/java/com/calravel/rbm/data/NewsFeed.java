/*
 * Maps a news-feed element to a serializable title and url pair.
 */
package com.calravel.rbm.data;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * "news-feed" xml node: a news category of a station.
 */
@Root(name = "news-feed", strict = false)
public class NewsFeed implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both elements are optional; a missing one leaves its getter returning null.
     */
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "url", required = false)
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
