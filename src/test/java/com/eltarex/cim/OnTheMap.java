package com.eltarex.cim;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;

import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that start on the map screen, logged in as the account with several vehicles. */
@RunWith(RobolectricTestRunner.class)
abstract class OnTheMap {
    MapActivity activity;
    MapView map;
    GraphicsLayer layer;

    @Before
    public void openTheMap() throws IOException {
        // Shared state is reset before logging in, so the fleet comes only from this login.
        Steps.setUp();
        activity = Steps.openMap().get();
        map = Steps.mapView(activity);
        // Layer 0 is the map's only graphics layer.
        layer = map.getLayers()[0];
    }
}
