/*
 * Checks what MapActivity does when it is created again with a session behind it. setUp logs in,
 * opens the map and draws a stored 100 m zone named Parqueo. A fresh start after
 * GlobalStatics.clearData shows a "Restaurando sesión..." progress dialog, logs in again with the
 * stored credentials and redraws the vehicles and the stored zone. A recreated activity whose data
 * is still in memory skips that restore, and refused credentials send the user back to
 * MainActivity.
 */
package com.eltarex.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.esri.android.map.MapView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    /**
     * The map opened in setUp, kept so a test can recreate it.
     */
    ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws IOException {
        Steps.setUp();
        controller = Steps.openMap();
        // A zone drawn by long press is stored, to be read back when the map is created again.
        MapView map = Steps.mapView(controller.get());
        Steps.drawZone(map, map.toMapPoint(40, 60), "Parqueo", 10);
    }

    static boolean restoring() {
        // Searches every dialog shown, not just the latest, because later dialogs such as the
        // zone's info replace the latest one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog
                    && "Restaurando sesión...".equals(shadowOf((ProgressDialog) dialog).getMessage().toString()))
                return true;
        }
        return false;
    }

    /** A new process starts with no fleet in memory and opens the map screen again. */
    static MapActivity reopened() {
        // Clears vehicles and zones from memory, then starts the map with no intent.
        GlobalStatics.clearData();
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        Steps.idle();
        return activity;
    }

    /** Every vehicle and the first zone are drawn on the screen's layer, and tapping the zone opens its dialog. */
    static void assertDrawn(MapActivity activity, String zoneName) {
        MapView map = Steps.mapView(activity);
        // The restore reloaded all three of the account's vehicles.
        assertEquals(3, GlobalStatics.gpsDevices.size());
        Geofence zone = GlobalStatics.geofences.get(0);
        assertEquals(zone.getPoint(), map.getLayers()[0].getGraphic(zone.markerID).getGeometry());
        for (GPSDevice device : GlobalStatics.gpsDevices)
            assertEquals(device.point, map.getLayers()[0].getGraphic(device.getMarker().getID()).getGeometry());

        // Tapping the zone and then its callout shows which zone is really first.
        Steps.tap(map, zone.getPoint());
        ((TextView) map.getChildAt(map.getChildCount() - 1)).performClick();
        assertEquals(zoneName, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dgi_textView_name)).getText().toString());
    }

    @Test
    public void aMapReopenedWithNoFleetLogsInAgainAndRedrawsVehiclesAndZones() {
        MapActivity activity = reopened();
        assertTrue(restoring());
        assertDrawn(activity, "Parqueo");
    }

    @Test
    public void aRotatedMapKeepsItsSessionAndFindsTheZonesLeft() {
        MapView map = Steps.mapView(controller.get());
        // A second zone is drawn and the first deleted, so geofences.get(0) is now Bodega.
        Steps.drawZone(map, map.toMapPoint(40, 200), "Bodega", 10);
        GlobalStatics.deleteGeofence(GlobalStatics.geofences.get(0));
        MapActivity activity = controller.recreate().get();
        Steps.idle();
        // The recreated activity found its data in memory and did not log in again.
        assertFalse(restoring());
        assertDrawn(activity, "Bodega");
    }

    @Test
    public void aRefusedRestoreWithAStoredZoneGoesBackToLogin() throws IOException {
        Path accounts = Steps.data.resolve("cuentas.txt");
        // Changing the account's password in the server data makes the stored clave123 fail.
        Files.write(accounts, new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8)
                .replace("clave123", "clave456").getBytes(StandardCharsets.UTF_8));
        MapActivity activity = reopened();
        assertEquals("Error de sesión", ShadowToast.getTextOfLatestToast());
        // The map gives up: it starts the login screen and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
