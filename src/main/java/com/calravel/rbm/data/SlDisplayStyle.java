package com.calravel.rbm.data;

import java.io.Serializable;

/**
 * Display style of a station layout as the server names it: a size prefix and a shape, e.g.
 * "med4x3", "smallBox", "largeRect", "smallFitWidth", or a playlist style such as "medPlaylist".
 */
public class SlDisplayStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public SlDisplayStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public StationLayout.DisplayStyle getDisplayStyle() {
        return StationLayout.DisplayStyle.parse(value);
    }

    /**
     * FitWidth styles share the screen width between their items.
     */
    public boolean isFitWidth() {
        return value != null && value.endsWith("FitWidth");
    }

    /**
     * Pixel width of a thumbnail in this style: its height shaped by the aspect ratio.
     */
    public int getImageWidth() {
        return Math.round(getDisplayStyle().aspectRatio.applyToHeightSafe(getImageHeight()));
    }

    /**
     * Pixel height of a thumbnail in this style, by its size prefix.
     */
    public int getImageHeight() {
        switch (getDisplayStyle().size) {
            case SMALL:
                return 120;
            case LARGE:
                return 240;
            default:
                return 180;
        }
    }

    @Override
    public String toString() {
        return value;
    }
}
