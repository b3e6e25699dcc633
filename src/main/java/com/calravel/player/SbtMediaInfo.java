/*
 * Holds display metadata for one media item (address, live flag, content type, texts, artwork and
 * duration) in nullable fields whose setters return the same instance, so calls chain. The copy
 * constructor and copyFrom both fill every field from another instance through its getters.
 */
package com.calravel.player;

import android.graphics.Point;
import android.net.Uri;

public class SbtMediaInfo {
    private static final String TAG = "SbtMediaInfo";

    private String url;
    /**
     * Boxed Boolean and Long fields (live and duration) stay null until set, so unboxing them into
     * a primitive before that throws NullPointerException.
     */
    private Boolean live;
    private String contentType;
    private String title;
    private String subtitle;
    private CharSequence description;
    private Uri imageUri;
    private Point imageSize;
    private Long duration;

    public SbtMediaInfo() {
    }

    /**
     * Throws NullPointerException when copy is null, because copy() reads its getters.
     */
    public SbtMediaInfo(SbtMediaInfo copy) {
        copy(copy);
    }

    public String url() {
        return url;
    }

    public SbtMediaInfo url(String url) {
        this.url = url;
        return this;
    }

    public Boolean live() {
        return live;
    }

    public SbtMediaInfo live(Boolean live) {
        this.live = live;
        return this;
    }

    public String contentType() {
        return contentType;
    }

    public SbtMediaInfo contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String title() {
        return title;
    }

    public SbtMediaInfo title(String title) {
        this.title = title;
        return this;
    }

    public String subtitle() {
        return subtitle;
    }

    public SbtMediaInfo subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SbtMediaInfo description(CharSequence description) {
        this.description = description;
        return this;
    }

    public CharSequence description() {
        return description;
    }

    public Uri imageUri() {
        return imageUri;
    }

    public SbtMediaInfo imageUri(Uri imageUri) {
        this.imageUri = imageUri;
        return this;
    }

    /**
     * A null url clears imageUri instead of being parsed; any other string goes through Uri.parse.
     */
    public SbtMediaInfo imageUrl(String url) {
        return imageUri(url == null ? null : Uri.parse(url));
    }

    /**
     * Each call stores a new Point, so a Point returned earlier by imageSize() is not changed by
     * later calls.
     */
    public SbtMediaInfo imageSize(int width, int height) {
        imageSize = new Point(width, height);
        return this;
    }

    public Point imageSize() {
        return imageSize;
    }

    public SbtMediaInfo duration(Long duration) {
        this.duration = duration;
        return this;
    }

    public Long duration() {
        return duration;
    }

    public SbtMediaInfo copyFrom(SbtMediaInfo copy) {
        copy(copy);
        return this;
    }

    /**
     * Copies references, not values: the Uri, Point and CharSequence are then shared with the
     * source, so mutating the shared Point through either instance shows in both.
     */
    private void copy(SbtMediaInfo copy) {
        this.url = copy.url();
        this.live = copy.live();
        this.contentType = copy.contentType();
        this.title = copy.title();
        this.subtitle = copy.subtitle();
        this.description = copy.description();
        this.duration = copy.duration();
        this.imageUri = copy.imageUri();
        this.imageSize = copy.imageSize();
    }
}
