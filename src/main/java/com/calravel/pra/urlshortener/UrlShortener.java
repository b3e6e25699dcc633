package com.calravel.pra.urlshortener;

/**
 * Turns a long URL into a short one; implementations may block.
 */
public interface UrlShortener {
    String shorten(String url);
}
