package com.calravel.news;

import com.calravel.rbm.data.Segment;

import java.util.List;

/**
 * One news feed of a station: its title and url, and the segments downloaded from it (null until
 * downloaded or when the download failed).
 */
public class NewsFeedModel {
    public String title;
    public String url;
    public List<Segment> segments;
}
