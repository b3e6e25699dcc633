/*
 * Robolectric tests of the two map screens. The Amazon map activity gets a place's coordinates,
 * name and address through intent extras. The test lays it out at 800 by 800 and taps near the
 * centre, which should open the marker's dialog. The Google map screen is reached through
 * MapViewActivity.start, and only its action bar title is checked, since the map itself is not
 * drawn.
 */
package com.calravel.jobs.features;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.amazon.geo.maps.MapView;
import com.calravel.R;
import com.calravel.maps.AmazonMapViewActivity;
import com.calravel.maps.MapViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /** The Amazon map centres on the place; a tap on its marker shows the name and address. */
    @Test
    public void amazonMapMarksThePlaceWithItsNameAndAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmazonMapViewActivity.class)
                .putExtra(AmazonMapViewActivity.LATITUDE, 37.5f)
                .putExtra(AmazonMapViewActivity.LONGITUDE, -122.25f)
                .putExtra(AmazonMapViewActivity.LOCATION_NAME, "WNWS Studio")
                .putExtra(AmazonMapViewActivity.LOCATION_ADDRESS, "1 Radio Way");
        // setup() takes the activity through create, start and resume, so the map view exists
        // before it is looked up.
        ActivityController<AmazonMapViewActivity> c = Robolectric.buildActivity(AmazonMapViewActivity.class, intent).setup();
        MapView map = c.get().findViewById(R.id.mapView);
        // The map gets a real 800 by 800 size, so the later tap has screen coordinates to land on.
        map.measure(800, 800);
        map.layout(0, 0, 800, 800);
        // 37.5 degrees is 37,500,000 in millionths of a degree, with a tolerance of 10; the map is
        // also expected to open at zoom level 15.
        assertEquals(37500000, map.getMapCenter().getLatitudeE6(), 10);
        assertEquals(15, map.getZoomLevel());

        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (400, 395), just above the centre, form one tap that
        // should hit the marker.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 395, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 400, 395, 0));
        // The marker's tap should open an AlertDialog titled with the name and showing the address
        // as its message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("WNWS Studio", Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("1 Radio Way", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** The Google map screen is titled with the place's name (the map itself needs Play services). */
    @Test
    public void googleMapScreenIsTitledWithThePlace() {
        // A plain activity serves as the launcher. Its shadow captures the intent that start()
        // fires, and that intent then builds the map screen.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MapViewActivity.start(from, 37.5f, -122.25f, "WNWS Studio", "1 Radio Way");
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        MapViewActivity a = Robolectric.buildActivity(MapViewActivity.class, started).setup().get();
        assertEquals("WNWS Studio", a.getSupportActionBar().getTitle().toString());
    }
}
