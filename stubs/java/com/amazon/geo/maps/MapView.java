/*
 * Stand-in for Amazon Maps API v1 com.amazon.geo.maps.MapView, which no registry serves. It draws
 * no map tiles: a plain background with a latitude/longitude grid, the overlays on top (placed by
 * Web Mercator around the centre and zoom level), and hands taps to the overlays.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new Projection(this);
    private final Paint mGridPaint = new Paint();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;
    private boolean mBuiltInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClickable(true);
        mGridPaint.setColor(Color.rgb(200, 200, 200));
        mGridPaint.setStrokeWidth(1f);
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    /**
     * A fixed ceiling in this stub; the Maps API's getMaxZoomLevel gives the maximum zoom for the
     * point at the map centre, so it varies by area.
     */
    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public void setBuiltInZoomControls(boolean on) {
        // Only the flag is kept: no zoom buttons appear, unlike the library, which shows them when
        // this is true.
        mBuiltInZoomControls = on;
    }

    void setCenter(GeoPoint point) {
        mCenter = point;
        invalidate();
    }

    int setZoom(int zoomLevel) {
        mZoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
        invalidate();
        return mZoom;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child fills the view here; the library's MapView places children by their
            // MapView.LayoutParams.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(234, 234, 224));
        final Point p = new Point();
        final GeoPoint topLeft = mProjection.fromPixels(0, 0);
        final GeoPoint bottomRight = mProjection.fromPixels(getWidth(), getHeight());
        final double stepDeg = Math.max(360.0 / (1 << mZoom) / 4, 0.0001);
        final double lon0 = Math.floor(topLeft.getLongitudeE6() / 1E6 / stepDeg) * stepDeg;
        for (double lon = lon0; lon <= bottomRight.getLongitudeE6() / 1E6; lon += stepDeg) {
            mProjection.toPixels(new GeoPoint(0, (int) (lon * 1E6)), p);
            canvas.drawLine(p.x, 0, p.x, getHeight(), mGridPaint);
        }
        final double lat0 = Math.floor(bottomRight.getLatitudeE6() / 1E6 / stepDeg) * stepDeg;
        for (double lat = lat0; lat <= topLeft.getLatitudeE6() / 1E6; lat += stepDeg) {
            mProjection.toPixels(new GeoPoint((int) (lat * 1E6), 0), p);
            canvas.drawLine(0, p.y, getWidth(), p.y, mGridPaint);
        }
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag does not pan the map in this stub.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;   // to be handed the ACTION_UP
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final GeoPoint point = mProjection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = mOverlays.size() - 1; i >= 0; i--) {
                if (mOverlays.get(i).onTap(point, this)) return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
