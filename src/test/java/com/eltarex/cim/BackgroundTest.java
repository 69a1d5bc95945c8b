/*
 * Exercises the work done away from the map screen: the scheduled refresh alarm starts
 * BackgroundService, which moves vehicles to the fixes appended with Steps.addFix and turns zone
 * crossings into a notification and into GlobalStatics.pendingReports. The helpers give the order
 * a test needs: open the map, draw INSTANT zones with instantZone, append fixes, then call refresh
 * and read notification(). GlobalStatics is static, so the activity, the service and
 * GlobalStatics.checkGeofences all see the same lists, and setUp clears them before each test. Two
 * further tests call zone checking and DatabaseAdapter directly, without any screen.
 */
package com.eltarex.cim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.symbol.SimpleFillSymbol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Set in setUp; used to reach the shadows of the alarm, notification and activity-start
     * services.
     */
    Application app;

    @Before
    public void setUp() throws IOException {
        // Must come first: it copies fresh tracking data, starts the server and clears
        // GlobalStatics, so zones and reports from an earlier test in this process do not carry
        // over.
        Steps.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Draws the "INSTANT" zone around a vehicle from its info dialog. */
    static void instantZone(MapActivity activity, GPSDevice device) {
        // Layer 0 is the map's only layer, the one holding the vehicle markers, so the zone's
        // graphics land beside them.
        DialogMaker.gpsInfoDialog(activity, Steps.mapView(activity).getLayers()[0], device);
        // As MapScreenTest checks, this button makes a 40 m zone named INSTANT around the vehicle
        // and stores it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dci_button_geofence).performClick();
        Steps.idle();
    }

    /** Fires the scheduled refresh alarm; the phone runs the service its intent names. */
    void refresh() throws Exception {
        // The repeating alarm is the one the map screen scheduled when it opened; under
        // Robolectric, sending its PendingIntent only records the service start, so the next two
        // lines create and run the service by hand.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        Intent service = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start ID 1, calling onStartCommand as the system
        // would.
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        // Lets the main-looper work the service posted, such as marker moves and the notification,
        // finish before anything is asserted.
        Steps.idle();
    }

    Notification notification() {
        // Every alert shares NotificationHandler.notificationID, so a later refresh replaces the
        // earlier notification rather than adding one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHandler.notificationID);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void theRefreshMovesVehiclesRaisesAlertsAndTheNotificationResumesTheMap() throws Exception {
        // The controller is kept so the test can later pause the map and deliver the
        // notification's intent to this same activity.
        ActivityController<MapActivity> controller = Steps.openMap();
        MapActivity activity = controller.get();
        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        instantZone(activity, truck);
        // Two INSTANT zones, one holding only vehicle 101 and one holding only vehicle 102.
        instantZone(activity, GlobalStatics.gpsDevices.get(1));

        // 14.6200 is 0.013 degrees of latitude, about 1.4 km, north of the truck's 14.6070 and far
        // outside its 40 m zone, so this refresh yields one exit alert.
        Steps.addFix("101;14.6200;-90.5118;2026-12-12;08:20:00;;;En ruta;Sin novedad");
        refresh();
        GraphicsLayer layer = Steps.mapView(activity).getLayers()[0];
        assertEquals(MapHandler.getPoint(14.6200, -90.5118), layer.getGraphic(truck.getMarker().getID()).getGeometry());
        Notification notification = notification();
        assertEquals("Alerta!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("El vehículo 'Camión 01' salió de la Geocerca 'INSTANT' a las 08:20:00.", text(notification));
        assertEquals(R.drawable.ic_logo, notification.getSmallIcon().getResId());

        // 14.6071 lies about 11 m from the truck's zone centre, inside 40 m, so the truck
        // re-enters; together with the fix for 102, this refresh raises two alerts, as the three
        // reports below confirm.
        Steps.addFix("101;14.6071;-90.5118;2026-12-12;08:25:00;;;En ruta;Sin novedad");
        Steps.addFix("102;14.6200;-90.5095;2026-12-12;08:25:00;;;En ruta;Sin novedad");
        refresh();
        // With several alerts the notification shows one summary line instead of any single
        // report.
        assertEquals("Multiples notificaciones disponibles.", text(notification()));
        // Reports pile up across refreshes until the map shows them: index 0 is the first
        // refresh's exit, index 1 this entry.
        assertEquals("El vehículo 'Camión 01' entró a la Geocerca 'INSTANT' a las 08:25:00.",
                GlobalStatics.pendingReports.get(1).generateBody());

        // Pausing puts the map in the background before the notification is tapped.
        controller.pause();
        notification().contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        // The notification's intent reaches the existing activity as a new intent, and resuming it
        // shows the pending reports.
        controller.newIntent(open).resume();
        Steps.idle();
        // Three items: one report from the first refresh plus two from the second.
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertEquals(101L, activity.gpsID);
        // Showing the reports empties the list, so they are not shown twice.
        assertTrue(GlobalStatics.pendingReports.isEmpty());
    }

    @Test
    public void inANewProcessTheRefreshReadsTheStoredSessionAndItsNotificationOpensTheMap() throws Exception {
        MapActivity activity = Steps.openMap().get();
        instantZone(activity, GlobalStatics.gpsDevices.get(0));
        GlobalStatics.clearData(); // what a new process starts with

        // With nothing in memory, this exit alert depends on the account and the INSTANT zone
        // stored when the zone was drawn.
        Steps.addFix("101;14.6200;-90.5118;2026-12-12;08:20:00;;;En ruta;Sin novedad");
        refresh();
        assertEquals("El vehículo 'Camión 01' salió de la Geocerca 'INSTANT' a las 08:20:00.", text(notification()));

        notification().contentIntent.send();
        // The notification's intent builds a fresh MapActivity, as it would start in a new
        // process.
        MapActivity opened = Robolectric.buildActivity(MapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Steps.idle();
        // The opened map reloads the zone from storage and redraws it on its own layer.
        Geofence zone = GlobalStatics.geofences.get(0);
        GraphicsLayer layer = Steps.mapView(opened).getLayers()[0];
        assertEquals(zone.getPoint(), layer.getGraphic(zone.markerID).getGeometry());
        // Alpha 50 red, the fill expected after the zone's only vehicle has left, unlike the
        // yellow checked in the zone test while a vehicle is inside.
        assertEquals(Color.argb(50, 255, 0, 0), ((SimpleFillSymbol) layer.getGraphic(zone.circleID).getSymbol()).getColor());
        // The exit report left by the refresh is listed when the map opens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El vehículo 'Camión 01' salió de la Geocerca 'INSTANT' a las 08:20:00.",
                shadowOf(dialog).getItems()[0].toString());
    }

    /**
     * Registers a bare vehicle the way the app keeps its fleet: gpsDevices and gpsIDs are parallel
     * lists, so a device's list index is its position in both, and that index is what
     * GlobalStatics.updateData takes.
     */
    static GPSDevice device(long id, double lat, double lng) {
        GPSDevice device = new GPSDevice(id, "GPS " + id, "", "08:00:00", lat, lng, "", "", "", "", "");
        GlobalStatics.gpsDevices.add(device);
        GlobalStatics.gpsIDs.add(id);
        return device;
    }

    @Test
    public void checkGeofencesReportsEntriesAndExitsOnlyAndKeepsAZoneInsideWhileOneVehicleIs() {
        // GPS 1 sits at the zone centre; GPS 2 is 0.01 degrees, about 1.1 km, north and well
        // outside 100 m, so the new zone starts as [inside, outside].
        device(1, 14.6000, -90.5000);
        device(2, 14.6100, -90.5000);
        GraphicsLayer layer = new GraphicsLayer();
        Geofence zone = new Geofence(layer, 14.6000, -90.5000, 0, "Zona", 100,
                new ArrayList<Long>(Arrays.asList(1L, 2L)), false);
        assertEquals(Arrays.asList(true, false), zone.isGPSInside);

        // Nothing moved, so there is no report; a zone holding a vehicle is filled alpha 50
        // yellow.
        assertTrue(GlobalStatics.checkGeofences().isEmpty());
        assertEquals(Color.argb(50, 255, 255, 0), ((SimpleFillSymbol) layer.getGraphic(zone.circleID).getSymbol()).getColor());

        // Index 1 is GPS 2, moved about 11 m from the centre, so it enters and its report has
        // alertType 2.
        GlobalStatics.updateData(1, 14.6001, -90.5000, "08:05:00", "", "", "", "", "");
        ArrayList<GeofenceReport> reports = GlobalStatics.checkGeofences();
        assertEquals(1, reports.size());
        assertEquals(2, reports.get(0).alertType);
        assertEquals("GPS 2", reports.get(0).gpsName);

        // Index 0, GPS 1, moves about 2.2 km away: one exit report with alertType 1, while GPS 2
        // stays inside.
        GlobalStatics.updateData(0, 14.6200, -90.5000, "08:10:00", "", "", "", "", "");
        reports = GlobalStatics.checkGeofences();
        assertEquals(1, reports.size());
        assertEquals(1, reports.get(0).alertType);
        assertEquals("GPS 1", reports.get(0).gpsName);
        assertEquals(Arrays.asList(false, true), zone.isGPSInside);
    }

    @Test
    public void theDatabaseWritesReadsBackAndErasesUserAndZones() {
        // Device 7 sits at the zone centre, so the zone counts it inside.
        device(7, 14.6000, -90.5000);
        DatabaseAdapter database = new DatabaseAdapter(app);
        database.insertUserData("flota", "clave123");
        assertArrayEquals(new String[] {"flota", "clave123"}, database.getUserData());
        // A null layer draws nothing; the constructor itself adds the zone to
        // GlobalStatics.geofences, which is the list stored next.
        new Geofence(null, 14.6, -90.5, 0, "Zona", 150, new ArrayList<Long>(Arrays.asList(7L)), true);
        database.insertGeofencesData(GlobalStatics.geofences);
        // Emptied so the read below can only return what was stored.
        GlobalStatics.geofences.clear();

        Geofence zone = database.getGeofencesData().get(0);
        assertEquals("Zona", zone.name);
        assertEquals(14.6, zone.lat, 0);
        assertEquals(-90.5, zone.lng, 0);
        assertEquals(150, zone.radius);
        assertEquals(Arrays.asList(7L), zone.gpsIDs);
        assertEquals(Arrays.asList(true), zone.isGPSInside);

        database.eraseUserData();
        database.eraseGeofencesData();
        // After erasing, the user row reads back as two empty strings, not null.
        assertArrayEquals(new String[] {"", ""}, database.getUserData());
        assertTrue(database.getGeofencesData().isEmpty());
    }
}
