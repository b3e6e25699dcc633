/*
 * Stand-in for Amazon Maps API v1 com.amazon.geo.maps.MapController, which no registry serves:
 * moves the MapView's centre and zoom level.
 */
package com.amazon.geo.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mMapView.setZoom(zoomLevel);
    }

    public boolean zoomIn() {
        return mMapView.setZoom(mMapView.getZoomLevel() + 1) > 0;
    }

    public boolean zoomOut() {
        return mMapView.setZoom(mMapView.getZoomLevel() - 1) > 0;
    }
}
