/*
 * Drives the map screen's toolbar menu under Robolectric and checks what each item does to the
 * inherited activity, map and graphics layer and to the shared GlobalStatics state. menu() clicks
 * an options item and returns the newest dialog, and press() clicks one of a dialog's buttons;
 * both run the main looper afterwards so that posted work has finished before the assertions. The
 * tests cover choosing a car, choosing a basemap, the notifications list, calling for assistance
 * and the two ways of logging out.
 */
package com.eltarex.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapOptions;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ToolbarTest extends OnTheMap {

    /**
     * Idles after the click so that a dialog the item opens is showing before getLatestAlertDialog
     * reads it; the logout test ignores the result because that item opens no dialog.
     */
    AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        Steps.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so that work the button's handler posts has run before the caller
     * checks anything.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Steps.idle();
    }

    @Test
    public void selectingACarMakesItCurrentHighlightedAndCentredWithItsInfoWindow() {
        // Item 1 is expected to be the car at GlobalStatics.gpsDevices index 1, with id 102 and
        // title "Pickup 02", so the dialog lists the cars in that list's order.
        shadowOf(menu(R.id.action_selectCar)).clickOnItem(1);
        GPSDevice pickup = GlobalStatics.gpsDevices.get(1);
        assertEquals(102L, activity.gpsID);
        assertTrue(layer.isGraphicSelected(pickup.getMarker().getID()));
        assertFalse(layer.isGraphicSelected(GlobalStatics.gpsDevices.get(0).getMarker().getID()));
        assertEquals("Pickup 02", ((TextView) map.findViewById(R.id.v_tittle)).getText().toString());
        // Point equality compares x and y, so the map must be centred exactly on the marker's
        // point.
        assertEquals(pickup.getMarker().getPoint(), map.getCenter());
    }

    @Test
    public void eachMapTypeItemSetsItsBasemap() {
        // Dialog item i must set types[i], so this array follows the order of the dialog's items.
        MapOptions.MapType[] types = {MapOptions.MapType.STREETS, MapOptions.MapType.SATELLITE,
                MapOptions.MapType.HYBRID, MapOptions.MapType.TOPO};
        for (int i = 0; i < types.length; i++) {
            shadowOf(menu(R.id.action_mapsettings)).clickOnItem(i);
            assertEquals(types[i], map.getMapOptions().getMapType());
        }
    }

    @Test
    public void notificationsListReportsFocusTheirVehicleAndDeleteTheirZones() {
        assertEquals("-No hay notificaciones nuevas.", shadowOf(menu(R.id.action_notifications)).getMessage());

        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        // A 100-unit zone at the truck's own position that watches device 101; updateData then
        // moves device 0 away, and checkGeofences reports that it left, stamped with the
        // "08:20:00" passed here.
        Geofence zone = new Geofence(layer, truck.lat, truck.lng, 0, "Bodega", 100,
                new ArrayList<Long>(Arrays.asList(101L)), false);
        GlobalStatics.updateData(0, 14.6200, -90.5118, "08:20:00", "", "", "", "", "");
        NotificationHandler.sendGeofenceNotifications(activity, GlobalStatics.checkGeofences());
        // Selecting the pickup first shows that clicking the report moves the selection back to
        // the truck, id 101.
        shadowOf(menu(R.id.action_selectCar)).clickOnItem(1);

        AlertDialog dialog = menu(R.id.action_notifications);
        // Opening the list takes the reports out of pendingReports.
        assertTrue(GlobalStatics.pendingReports.isEmpty());
        CharSequence[] lines = shadowOf(dialog).getItems();
        assertEquals(1, lines.length);
        assertEquals("El vehículo 'Camión 01' salió de la Geocerca 'Bodega' a las 08:20:00.", lines[0].toString());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(101L, activity.gpsID);
        assertTrue(layer.isGraphicSelected(truck.getMarker().getID()));
        assertEquals(truck.point, map.getCenter());
        // Focusing a report draws the truck's track in red and fills its zone with red at alpha
        // 50.
        assertEquals(Color.RED, ((SimpleLineSymbol) layer.getGraphic(truck.polylineID).getSymbol()).getColor());
        assertEquals(Color.argb(50, 255, 0, 0), ((SimpleFillSymbol) layer.getGraphic(zone.circleID).getSymbol()).getColor());

        // The dialog stays open after this button, so the neutral button can still be pressed on
        // it below.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(zone.isDeleted);
        assertNull(layer.getGraphic(zone.markerID));
        assertTrue(new DatabaseAdapter(activity).getGeofencesData().isEmpty());

        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Advertencia", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void deletingFromAScrolledNotificationsListGreysOnlyTheCheckedRowsShown() {
        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        Geofence zone = new Geofence(layer, truck.lat, truck.lng, 0, "Bodega", 100,
                new ArrayList<Long>(Arrays.asList(101L)), false);
        // Twenty reports for the same truck and zone, timed 08:10 to 08:29, with the last argument
        // alternating 1, 2, 1, ...
        for (int i = 0; i < 20; i++)
            GlobalStatics.pendingReports.add(new GeofenceReport(truck, zone, "08:" + (10 + i) + ":00", i % 2 + 1));
        AlertDialog dialog = menu(R.id.action_notifications);
        ListView list = dialog.getListView();
        // Row 0 is checked before scrolling and row 17 after it, so one checked row ends up off
        // screen.
        shadowOf(dialog).clickOnItem(0);
        list.setSelection(15);
        Steps.idle();
        shadowOf(dialog).clickOnItem(17);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(zone.isDeleted);
        // Without a real scroll, child 0 would be the checked row 0, and the next assertion would
        // test the wrong row.
        assertTrue(list.getFirstVisiblePosition() > 0);
        assertTrue(list.getChildAt(0).isEnabled());
        // Child indexes count from the first visible row: if that row is 15, row 17 is child 2.
        assertFalse(list.getChildAt(17 - list.getFirstVisiblePosition()).isEnabled());
    }

    @Test
    public void assistanceCallsTheCentralOnlyWithThePermission() {
        // The first call is expected to start, so CALL_PHONE is granted when the test starts.
        press(menu(R.id.action_assistance), AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+50255550100", call.getDataString());

        // Once the permission is denied, confirming starts no activity and still closes the
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        AlertDialog dialog = menu(R.id.action_assistance);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
    }

    /**
     * A finished logout starts MainActivity, finishes this activity, removes every layer, empties
     * the device list, stores an empty first user field and leaves no notification posted.
     */
    void assertLoggedOut() {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, map.getLayers().length);
        assertTrue(GlobalStatics.gpsDevices.isEmpty());
        assertEquals("", new DatabaseAdapter(activity).getUserData()[0]);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void logOutFromTheMenuClearsTheSessionAndGoesBackToLogin() {
        // Posts a geofence notification so that the logout must be shown to cancel it.
        Geofence zone = new Geofence(layer, 14.6, -90.5, 0, "Bodega", 100, new ArrayList<Long>(Arrays.asList(101L)), false);
        NotificationHandler.sendGeofenceNotifications(activity,
                new ArrayList<>(Arrays.asList(new GeofenceReport(GlobalStatics.gpsDevices.get(0), zone, "08:20:00", 1))));
        menu(R.id.action_logout);
        assertLoggedOut();
        // The unread report is left behind with the old session: the next login opens the map.
        Steps.openMap();
        assertEquals(3, GlobalStatics.gpsDevices.size());
    }

    @Test
    public void backAsksBeforeLoggingOut() {
        // Declining the confirmation keeps the session, so all three cars are still loaded;
        // confirming logs out.
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals(3, GlobalStatics.gpsDevices.size());

        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertLoggedOut();
    }
}
