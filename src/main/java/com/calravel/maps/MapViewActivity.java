/*
 * Shows a Google map with one marker at a location passed through extras, using the location name
 * as the action-bar title. start is the entry point that packs coordinates, name and address into
 * the intent. onCreate requests the map asynchronously and checks Play services, and onMapReady
 * places the marker with its info window open and moves the camera to it. Once location permission
 * is granted, onMapReady also turns on the device-location layer.
 */
package com.calravel.maps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.android.app.Permissions;

public class MapViewActivity extends BaseActivity implements OnMapReadyCallback {
	/**
	 * These keys are private, so start is the only shown way to supply the extras this activity
	 * reads.
	 */
	private static final String EXTRA_LATITUDE = "com.calravel.pra.extra.LATITUDE";
	private static final String EXTRA_LONGITUDE = "com.calravel.pra.extra.LONGITUDE";

	private static final String EXTRA_LOCATION_NAME = "com.calravel.pra.extra.LOCATION_NAME";
	private static final String EXTRA_LOCATION_ADDRESS = "com.calravel.pra.extra.LOCATION_ADDRESS";
	private static final String TAG = "MapViewActivity";

	public static void start(Context context, float latitude, float longitude, String name, String address) {
		Intent intent = new Intent(context, MapViewActivity.class);
		intent.putExtra(EXTRA_LATITUDE, latitude);
		intent.putExtra(EXTRA_LONGITUDE, longitude);
		intent.putExtra(EXTRA_LOCATION_NAME, name);
		intent.putExtra(EXTRA_LOCATION_ADDRESS, address);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_map);

		String locationName = getIntent().getStringExtra(EXTRA_LOCATION_NAME);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(locationName);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		int resultCode = gApi.isGooglePlayServicesAvailable(this);
		// A user-resolvable problem, such as an outdated Play services install, gets the
		// platform's fix-up dialog; any other non-success code only shows its error text as a
		// toast.
		if (gApi.isUserResolvableError(resultCode)) {
			gApi.getErrorDialog(this, resultCode, 0 /* request code */).show();
		} else if (resultCode != ConnectionResult.SUCCESS) {
			App.toast(gApi.getErrorString(resultCode));
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap != null) {
			// The permission request runs alongside drawing the marker; the my-location layer is
			// switched on only in the success callback, and a refusal just writes a log entry.
			Permissions.locations().on(this)
					.subscribe(() -> onPermissionGranted(googleMap), e -> onPermissionError(e));

			googleMap.getUiSettings().setMyLocationButtonEnabled(true);

			String locationAddress = getIntent().getStringExtra(EXTRA_LOCATION_ADDRESS);
			String locationName = getIntent().getStringExtra(EXTRA_LOCATION_NAME);
			// Missing coordinates default to 0, which puts the marker at latitude 0, longitude 0.
			float latitude = getIntent().getFloatExtra(EXTRA_LATITUDE, 0.0f);
			float longitude = getIntent().getFloatExtra(EXTRA_LONGITUDE, 0.0f);
			LatLng location = new LatLng(latitude, longitude);

			Marker marker = googleMap.addMarker(new MarkerOptions()
					.position(location)
					.title(locationName)
					.snippet(locationAddress));
			marker.showInfoWindow();

			// moveCamera jumps straight to the marker at zoom 12, without animation.
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(location, 12);
			googleMap.moveCamera(update);
		} else {
			Toast.makeText(this, getString(R.string.map_view_activity_update_google_services), Toast.LENGTH_LONG).show();
		}
	}

	private static void onPermissionGranted(GoogleMap googleMap) {
		googleMap.setMyLocationEnabled(true);
	}

	/**
	 * Logs at info level with the exception message appended to the localized prompt text; the int
	 * that Log.i returns is discarded by the subscribing lambda.
	 */
	private int onPermissionError(Throwable e) {
		return Log.i(TAG, getString(R.string.map_view_activity_ask_permission_for_google_map) + e.getMessage());
	}
}
