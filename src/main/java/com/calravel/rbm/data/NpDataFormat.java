package com.calravel.rbm.data;

/**
 * Format of a station's now-playing source: the current song (snapshot) or a whole day of songs
 * (daily), as XML or JSON read through the station's mapping, the NPR composer JSON feed, or the
 * ICY metadata of the stream itself.
 */
public enum NpDataFormat {
    NPR_COMPOSER_DATA,
    MAPPING_SNAPSHOT_XML,
    MAPPING_SNAPSHOT_JSON,
    MAPPING_DAILY_XML,
    MAPPING_DAILY_JSON,
    ICY_METADATA;

    public boolean isSnapshot() {
        return this == NPR_COMPOSER_DATA || this == MAPPING_SNAPSHOT_XML || this == MAPPING_SNAPSHOT_JSON;
    }

    public boolean isDaily() {
        return this == MAPPING_DAILY_XML || this == MAPPING_DAILY_JSON;
    }

    public boolean isXml() {
        return this == MAPPING_SNAPSHOT_XML || this == MAPPING_DAILY_XML;
    }

    public boolean isJson() {
        return this == NPR_COMPOSER_DATA || this == MAPPING_SNAPSHOT_JSON || this == MAPPING_DAILY_JSON;
    }
}
