/*
 * Stand-in for Amazon Maps API v1 com.amazon.geo.maps.MapActivity, which no registry serves: the
 * activity a MapView lives in.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
