/*
 * Displays one marker on an Amazon map at coordinates passed in the launching intent's extras,
 * centred at zoom 15 with built-in zoom controls. markLocation runs from onCreate after the layout
 * is set, reads latitude, longitude, name and address under the public key constants, and adds
 * them to the map as an overlay item. getDialogContext supplies that overlay with the outermost
 * parent activity.
 */
package com.calravel.maps;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapActivity;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;
import com.calravel.R;

import java.util.List;

/**
 * Shows a map with target location marked with a marker and label.
 */
public class AmazonMapViewActivity extends MapActivity {
	public static final String TAG = "MapViewActivity";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String LOCATION_NAME = "location name";
	public static final String LOCATION_ADDRESS = "location address";

	private float latitude, longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_amazon_map);

		markLocation();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Marks location by specified latitude and longitude.
	 */
	private void markLocation() {
		MapView mapView = (MapView) findViewById(R.id.mapView);

		mapView.setBuiltInZoomControls(true);

		List mapOverlays = mapView.getOverlays();
		Drawable drawable = this.getResources().getDrawable(R.drawable.map_marker_red);
		AmazonMapViewOverlay itemizedOverlay = new AmazonMapViewOverlay(drawable, getDialogContext());

		// The extras bundle must exist and hold these keys; the sender has to use the same
		// constant strings.
		latitude = getIntent().getExtras().getFloat(LATITUDE);
		longitude = getIntent().getExtras().getFloat(LONGITUDE);

		// GeoPoint takes integer microdegrees, so a latitude of 45.25 becomes 45250000 after
		// multiplying by 1E6 and truncating to int.
		GeoPoint point = new GeoPoint((int) (latitude * 1E6f), (int) (longitude * 1E6f));
		String locationName = getIntent().getExtras().getString(LOCATION_NAME);
		String locationAddress = getIntent().getExtras().getString(LOCATION_ADDRESS);
		OverlayItem overlayItem = new OverlayItem(point, locationName, locationAddress);

		mapView.getController().setCenter(point);
		mapView.getController().setZoom(15);

		itemizedOverlay.addOverlay(overlayItem);
		mapOverlays.add(itemizedOverlay);
	}

	public Context getDialogContext() {
		Context context = this;

		// Walks up the parent chain while the context is an activity with a parent, so a map
		// embedded in a parent activity gets the outermost one, and a standalone activity gets
		// itself.
		while (context instanceof Activity && ((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}

		return context;
	}
}
