/*
 * Stand-in for Amazon Maps API v1 com.amazon.geo.maps.Projection, which no registry serves:
 * Web Mercator between microdegree points and the MapView's pixels (256-pixel tiles).
 */
package com.amazon.geo.maps;

import android.graphics.Point;

/**
 * Converts between microdegree GeoPoints and view pixels by spherical Mercator on a world 256 ×
 * 2^zoom pixels wide, shifted so the map centre lands mid-view.
 */
public class Projection {
    private final MapView mMapView;

    Projection(MapView mapView) {
        mMapView = mapView;
    }

    private double worldSize() {
        return 256.0 * (1 << mMapView.getZoomLevel());
    }

    private static double x(double lonDeg, double world) {
        return (lonDeg + 180.0) / 360.0 * world;
    }

    private static double y(double latDeg, double world) {
        final double s = Math.sin(Math.toRadians(latDeg));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        final double world = worldSize();
        final GeoPoint c = mMapView.getMapCenter();
        out.x = (int) Math.round(x(in.getLongitudeE6() / 1E6, world) - x(c.getLongitudeE6() / 1E6, world) + mMapView.getWidth() / 2.0);
        out.y = (int) Math.round(y(in.getLatitudeE6() / 1E6, world) - y(c.getLatitudeE6() / 1E6, world) + mMapView.getHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int px, int py) {
        final double world = worldSize();
        final GeoPoint c = mMapView.getMapCenter();
        final double wx = x(c.getLongitudeE6() / 1E6, world) + px - mMapView.getWidth() / 2.0;
        final double wy = y(c.getLatitudeE6() / 1E6, world) + py - mMapView.getHeight() / 2.0;
        final double lon = wx / world * 360.0 - 180.0;
        final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }
}
