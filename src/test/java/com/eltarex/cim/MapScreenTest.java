/*
 * Checks the map screen after a login as the account with three vehicles, driving it through taps,
 * long presses and dialogs as a user would. OnTheMap opens the map before each test and provides
 * the activity, the map and its single GraphicsLayer, where vehicle markers, trails and zone
 * graphics all live; each graphic is found by the ID its vehicle or zone keeps. Zones are made
 * with Steps.drawZone, then read back from GlobalStatics.geofences and from DatabaseAdapter to
 * confirm they were stored. The last test uses a lone GPSDevice with no screen to pin down how its
 * trail grows and is trimmed.
 */
package com.eltarex.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MapScreenTest extends OnTheMap {

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theMapShowsEachVehicleWithItsTrailCentredOnTheFirstAndSchedulesTheRefresh() {
        // All graphics share one layer.
        assertEquals(1, map.getLayers().length);
        for (GPSDevice device : GlobalStatics.gpsDevices) {
            Graphic marker = layer.getGraphic(device.getMarker().getID());
            // Each marker sits at its vehicle's last fix, and each vehicle has a trail polyline
            // beside it.
            assertEquals(MapHandler.getPoint(device.lat, device.lng), marker.getGeometry());
            assertTrue(marker.getSymbol() instanceof PictureMarkerSymbol);
            assertTrue(layer.getGraphic(device.polylineID).getGeometry() instanceof Polyline);
        }
        // The view is centred on the first vehicle's marker.
        assertEquals(GlobalStatics.gpsDevices.get(0).getMarker().getPoint(), map.getCenter());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The refresh alarm repeats every 30000 ms, that is 30 seconds.
        assertEquals(30000, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void tappingAVehicleOpensItsInfoWindowAndTappingEmptyMapClosesIt() {
        // A tap on a marker opens that vehicle's info window inside the map view.
        Steps.tap(map, GlobalStatics.gpsDevices.get(0).getMarker().getPoint());
        assertEquals("Camión 01", text(map.findViewById(R.id.v_tittle)));
        assertEquals("FECHA:2026-12-12", text(map.findViewById(R.id.v_date)));
        assertEquals("HORA:08:10:00", text(map.findViewById(R.id.v_time)));
        assertEquals("Llegando a destino", text(map.findViewById(R.id.v_sms_text)));

        // The vehicle with an origin gets the info window with origin and destination.
        Steps.tap(map, GlobalStatics.gpsDevices.get(2).getMarker().getPoint());
        // Tapping a vehicle also makes it the selected one.
        assertEquals(103L, activity.gpsID);
        assertEquals("Moto 03", text(map.findViewById(R.id.v_tittle2)));
        assertEquals("PDO:Bodega Central", text(map.findViewById(R.id.v_pdi_origen2)));
        assertEquals("PDD:Tienda Zona 10", text(map.findViewById(R.id.v_pdi_destino2)));
        // Opening the second window removed the first.
        assertNull(map.findViewById(R.id.v_tittle));

        // Screen point (5, 5) holds no graphic, so the tap closes the open window.
        Steps.tap(map, map.toMapPoint(5, 5));
        assertNull(map.findViewById(R.id.v_tittle2));
    }

    Dialog openVehicleInfo(GPSDevice device) {
        Steps.tap(map, device.getMarker().getPoint());
        // The info window's button opens the vehicle dialog.
        map.findViewById(R.id.v_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theVehicleInfoDialogShowsItsFixAndMakesAnInstantZoneAroundIt() {
        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        Dialog dialog = openVehicleInfo(truck);
        // The info window is closed once the dialog opens.
        assertNull(map.findViewById(R.id.v_button));
        assertEquals("Camión 01", text(dialog.findViewById(R.id.dci_textView_name)));
        // 14.6070 shows as 14.607 because a double's text form drops trailing zeros.
        assertEquals("14.607", text(dialog.findViewById(R.id.dci_textView_lati)));
        assertEquals("-90.5118", text(dialog.findViewById(R.id.dci_textView_longi)));
        assertEquals("08:10:00", text(dialog.findViewById(R.id.dci_textView_time)));

        // The INSTANT button makes a 40 m zone for this vehicle alone, centred on its marker, so
        // the vehicle starts inside; the zone is also written to the database.
        dialog.findViewById(R.id.dci_button_geofence).performClick();
        Steps.idle();
        Geofence zone = GlobalStatics.geofences.get(0);
        assertEquals("INSTANT", zone.name);
        assertEquals(40, zone.radius);
        assertEquals(Arrays.asList(101L), zone.gpsIDs);
        assertEquals(Arrays.asList(true), zone.isGPSInside);
        assertEquals(truck.getMarker().getPoint(), layer.getGraphic(zone.markerID).getGeometry());
        ArrayList<Geofence> saved = new DatabaseAdapter(activity).getGeofencesData();
        assertEquals("INSTANT", saved.get(0).name);
        assertEquals(40, saved.get(0).radius);
    }

    @Test
    public void theRouteButtonRedrawsTheTrailThroughTheFetchedFixes() {
        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        // The route button fetches past fixes and redraws the trail with them.
        openVehicleInfo(truck).findViewById(R.id.dci_button_route).performClick();
        Steps.idle();
        Polyline trail = (Polyline) layer.getGraphic(truck.polylineID).getGeometry();
        // The current position, then the server's seven fixes, newest first.
        assertEquals(8, trail.getPointCount());
        // Index 1, the newest fetched fix, is the same place as the truck's current position;
        // index 7 is the oldest.
        assertEquals(MapHandler.getPoint(14.6070, -90.5118), trail.getPoint(1));
        assertEquals(MapHandler.getPoint(14.6040, -90.5130), trail.getPoint(7));
    }

    @Test
    public void aLongPressDrawsAZoneAtThePressedPointWithTheRadiusBarsSteps() {
        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        // A long press on the map opens the zone dialog; pressing on the truck preselects it.
        Steps.longPress(map, truck.getMarker().getPoint());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Camión 01", text(dialog.findViewById(R.id.dg_textView_gpsName)));
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.dg_seekBar);
        // The bar counts in 10 m steps, so 15 gives 150 m.
        bar.setProgress(15);
        assertEquals("150m", text(dialog.findViewById(R.id.dg_textView)));
        // Progress 0 shows 5 m rather than 0.
        bar.setProgress(0);
        assertEquals("5m", text(dialog.findViewById(R.id.dg_textView)));
        // Cancel leaves no zone.
        dialog.findViewById(R.id.dg_button_cnl).performClick();
        assertTrue(GlobalStatics.geofences.isEmpty());

        Geofence zone = Steps.drawZone(map, truck.getMarker().getPoint(), "Bodega", 15);
        assertEquals("Bodega", zone.name);
        assertEquals(150, zone.radius);
        // The centre comes from a screen point turned back into map coordinates, so it matches the
        // truck only to 1e-4 degrees.
        assertEquals(truck.lat, zone.lat, 1e-4);
        assertEquals(truck.lng, zone.lng, 1e-4);
        assertEquals(Arrays.asList(true), zone.isGPSInside);
        // Both the circle and the centre marker are drawn.
        assertTrue(layer.getGraphic(zone.circleID) != null && layer.getGraphic(zone.markerID) != null);
        assertEquals(150, new DatabaseAdapter(activity).getGeofencesData().get(0).radius);
    }

    /** Draws a zone away from the vehicles, taps its marker and the name in its callout. */
    Dialog openZoneInfo() {
        // Screen point (40, 60) lies away from the vehicles, so the press hits no marker; progress
        // 10 makes the zone 100 m.
        Geofence zone = Steps.drawZone(map, map.toMapPoint(40, 60), "Parqueo", 10);
        Steps.tap(map, zone.getPoint());
        // The callout is the map's last child view.
        TextView callout = (TextView) map.getChildAt(map.getChildCount() - 1);
        assertEquals("Parqueo", text(callout));
        // Clicking the name opens the zone's info dialog.
        callout.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tappingAZoneShowsItsNameAndThenItsInfoDialog() {
        Dialog dialog = openZoneInfo();
        Geofence zone = GlobalStatics.geofences.get(0);
        assertEquals("Parqueo", text(dialog.findViewById(R.id.dgi_textView_name)));
        // Coordinates are shown as plain double text.
        assertEquals("" + zone.lat, text(dialog.findViewById(R.id.dgi_textView_lati)));
        assertEquals("" + zone.lng, text(dialog.findViewById(R.id.dgi_textView_longi)));
        assertEquals("100m", text(dialog.findViewById(R.id.dgi_textView_radius)));
        // Although it was pressed away from any vehicle, the zone belongs to Camión 01.
        assertEquals("Camión 01", text(dialog.findViewById(R.id.dgi_textView_car)));
    }

    @Test
    public void editingAZoneKeepsAnEmptyNameAndChangesRadiusAndVehicle() {
        openZoneInfo().findViewById(R.id.dgi_button_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Parqueo", text(edit.findViewById(R.id.dg_editText)));
        ((EditText) edit.findViewById(R.id.dg_editText)).setText("");
        ((SeekBar) edit.findViewById(R.id.dg_seekBar)).setProgress(5);
        // The list button opens a vehicle picker, where item 1 is Pickup 02.
        edit.findViewById(R.id.dg_button_list).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Pickup 02", text(edit.findViewById(R.id.dg_textView_gpsName)));
        edit.findViewById(R.id.dg_button_ok).performClick();
        Steps.idle();

        Geofence zone = GlobalStatics.geofences.get(0);
        // The emptied name field kept the old name, progress 5 set 50 m, and the picked vehicle
        // replaced 101 with 102.
        assertEquals("Parqueo", zone.name);
        assertEquals(50, zone.radius);
        assertEquals(Arrays.asList(102L), zone.gpsIDs);
        // Pickup 02 is not in the zone, so it starts outside.
        assertEquals(Arrays.asList(false), zone.isGPSInside);
        // Saving selects the zone's new vehicle and highlights its marker.
        assertEquals(102L, activity.gpsID);
        assertTrue(layer.isGraphicSelected(GlobalStatics.gpsDevices.get(1).getMarker().getID()));
        // The change is stored, not only kept in memory.
        assertEquals(50, new DatabaseAdapter(activity).getGeofencesData().get(0).radius);
    }

    @Test
    public void cancellingAnEditKeepsTheZonesVehicle() {
        openZoneInfo().findViewById(R.id.dgi_button_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.dg_button_list).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Cancel discards the vehicle picked in the dialog.
        edit.findViewById(R.id.dg_button_cnl).performClick();
        assertEquals(Arrays.asList(101L), GlobalStatics.geofences.get(0).gpsIDs);
    }

    @Test
    public void deletingAZoneRemovesItsGraphicsAndEntry() {
        openZoneInfo().findViewById(R.id.dgi_button_del).performClick();
        assertTrue(GlobalStatics.geofences.isEmpty());
        // Only each vehicle's marker and trail remain, two graphics per vehicle.
        assertEquals(2 * GlobalStatics.gpsDevices.size(), layer.getGraphicIDs().length);
        assertTrue(GlobalStatics.geofenceMarkersIDs.isEmpty());
    }

    @Test
    public void theTrailKeepsFiveDistinctPointsAndARouteIsTrimmedBackToFive() {
        // A lone vehicle at 14.60 with its own layer and a null second argument.
        GPSDevice device = new GPSDevice(9, "Prueba", "", "08:00", 14.60, -90.50, "", "", "", "", "");
        device.createMarker(new GraphicsLayer(), null);
        // A fix at the same spot still starts the trail with one point.
        device.updateLocation(14.60, -90.50, "08:01", "", "", "", "", "");
        assertEquals(1, device.previousPoints.size());
        // Six fixes 0.001 degrees apart make seven points, 14.600 to 14.606; the trail keeps the
        // newest five, so it starts at 14.602.
        for (int i = 1; i <= 6; i++)
            device.updateLocation(14.60 + i / 1000.0, -90.50, "08:0" + i, "", "", "", "", "");
        assertEquals(5, device.previousPoints.size());
        assertEquals(MapHandler.getPoint(14.602, -90.50), device.previousPoints.get(0));
        // A point still in the trail is not added again.
        device.updateLocation(14.604, -90.50, "08:07", "", "", "", "", "");
        assertEquals(5, device.previousPoints.size());
        // The fix is not applied either, so the position stays at 14.606.
        assertEquals(14.606, device.lat, 0);

        ArrayList<Point> route = new ArrayList<>();
        // A route of eight points, 14.610 to 14.617.
        for (int i = 0; i < 8; i++)
            route.add(MapHandler.getPoint(14.61 + i / 1000.0, -90.50));
        ArrayList<Point> lastFive = new ArrayList<>(route.subList(3, 8));
        device.setRoute(route, 14.617, -90.50);
        // While a route is shown, the trail holds all eight points.
        assertEquals(8, device.previousPoints.size());
        device.removeRoute();
        // Removing the route keeps only the newest five, indices 3 to 7.
        assertEquals(lastFive, device.previousPoints);
        // The polyline then draws six points, one more than the trail.
        assertEquals(6, ((Polyline) device.graphicsLayer.getGraphic(device.polylineID).getGeometry()).getPointCount());
    }
}
