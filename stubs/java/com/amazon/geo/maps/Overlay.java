/*
 * Stand-in for Amazon Maps API v1 com.amazon.geo.maps.Overlay, which no registry serves:
 * something drawn over the map that may take taps.
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
