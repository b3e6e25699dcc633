/*
 * Stand-in for Amazon Maps API v1 com.amazon.geo.maps.ItemizedOverlay, which no registry serves:
 * draws a marker for each item at its point (bottom centre on the point) and hands a tap near a
 * marker to onTap(index).
 */
package com.amazon.geo.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        if (marker != null) {
            final int w = marker.getIntrinsicWidth();
            final int h = marker.getIntrinsicHeight();
            marker.setBounds(-w / 2, -h, w - w / 2, 0);
        }
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return mItems.get(position);
    }

    private Drawable markerOf(Item item) {
        final Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : mDefaultMarker;
        if (marker != null && marker.getBounds().isEmpty()) boundCenterBottom(marker);
        return marker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow pass draws nothing in this stub, whereas the Maps API ItemizedOverlay draws
        // each marker's shadow when shadow is true; MapView here only calls draw with false
        // anyway.
        if (shadow) return;
        final Point p = new Point();
        for (Item item : mItems) {
            final Drawable marker = markerOf(item);
            if (marker == null) continue;
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        final Point tap = mapView.getProjection().toPixels(point, null);
        final Point p = new Point();
        for (int i = mItems.size() - 1; i >= 0; i--) {
            final Drawable marker = markerOf(mItems.get(i));
            if (marker == null) continue;
            mapView.getProjection().toPixels(mItems.get(i).getPoint(), p);
            if (marker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
