package com.eltarex.cim;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.Calendar;

/**
 * Map screen for a logged-in session. It schedules the repeating background service, draws the
 * markers held in GlobalStatics and rebuilds them after a login if the static lists were emptied.
 */
public class MapActivity extends AppCompatActivity {
    TelephonyManager telephonyManager;
    public long gpsID; /* unique identifier of the selected GPS device. gpsMarkerID is similar, except
                          it is used by the markers in the ArcGIS API, so they are not the same thing */

    MapView mMapView;
    GraphicsLayer graphicsLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_map);
            ArcGISRuntime.setClientId("YOUR_ARCGIS_CLIENT_ID");
            Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // Used to read the device ID
            // Schedule the background service
            Calendar cal = Calendar.getInstance();
            Intent intent = new Intent(this, BackgroundService.class);
            // Must match the PendingIntent built in MainActivity, onResume and onDestroy (same
            // service, request code 0, flags 0), or their cancel() calls will not find this alarm.
            PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);

	    /* Schedules reccurent call of the background service.
		parameters: alarm type, first trigger time, interval in milliseconds, pending intent. */
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 30000, 30 * 1000, pintent);

            mMapView = (MapView) findViewById(R.id.map);
            graphicsLayer = new GraphicsLayer(); // Create layer for markers
            // Markers are added to the layer before the layer goes on the map. The marker IDs
            // stored in GlobalStatics come from this layer.
            GlobalStatics.createMapElements(graphicsLayer); // Draws all markers
            mMapView.addLayer(graphicsLayer); // Add layer with markers to map

            // Centering only happens when at least one device is loaded. On an empty list, get(0)
            // would throw.
            if (GlobalStatics.gpsDevices.size() > 0){
                mMapView.centerAt(GlobalStatics.gpsDevices.get(0).getMarker().getPoint(), true);
            }

            // Listens for taps on the screen
            mMapView.setOnSingleTapListener(new OnSingleTapListener() {

                // Gets called when screen is tapped. Checks if it was on marker
                @Override
                public void onSingleTap(float x, float y) {
                    if (mMapView.isLoaded()) {
                        // Identifying graphics tapped on the ArcGIS API
                        int[] markersIDs = graphicsLayer.getGraphicIDs(x, y, 8, 1);
                        int markerID;
                        int markerType;

                        if (markersIDs.length > 0) {
                            markerID = markersIDs[0];
                            Log.d("ID:", markerID + "");

                            markerType = MapHandler.identifyMarker(markerID); // Check marker type
                            switch (markerType) {
                                case 0: { // Nothing / NULL
                                    // The ID belongs to neither a GPS nor a geofence marker.
                                    // Sending it to the back keeps it from covering markers on
                                    // later taps.
                                    MapHandler.lowerMarker(markerID, graphicsLayer);
                                    break;
                                }

                                case 1: { // GPS Device

                                    // Turns selected GPS marker to idle
                                    GPSDevice gpsDevice = GlobalStatics.gpsDevices.get(GlobalStatics.gpsIDs.indexOf(gpsID));
                                    gpsDevice.removeRoute();
                                    gpsDevice.setIdle();

                                    // Sets tapped device to selected
                                    gpsID = GlobalStatics.gpsIDs.get(GlobalStatics.gpsMarkersIDs.indexOf(markerID));
                                    MapHandler.showGPSInfoWindow(GlobalStatics.getGPSDevice(markerID), mMapView, graphicsLayer, MapActivity.this);
                                    MapHandler.raiseMarker(markerID, graphicsLayer);
                                    break;
                                }

                                case 2: { // Geofence

                                    MapHandler.showGeofenceInfoWindow(GlobalStatics.getGeofence(markerID), mMapView, MapActivity.this);
                                    break;
                                }
                            }
                        } else {
                            MapHandler.closeInfoWindow(mMapView);
                        }
                    }
                }
            });

            // Shows "Add New Geofence" dialog when long pressed anywhere in the map
            mMapView.setOnLongPressListener(new OnLongPressListener() {
                @Override
                public boolean onLongPress(float x, float y) {
                    if (mMapView.isLoaded()) {
                        // Get cartesian coordinates from device screen
                        Point mapPoint = mMapView.toMapPoint(x, y);
                        // Get WGS-84 coordinates
                        SpatialReference spacRef = SpatialReference.create(4326);
                        // Map units become WGS-84 degrees. X is longitude and Y latitude, so the
                        // dialog below gets latitude from getY() and longitude from getX().
                        Point ltLn = (Point) GeometryEngine.project(mapPoint, mMapView.getSpatialReference(), spacRef);
                        System.out.println("LAT: " + ltLn.getX() + " LONG: " + ltLn.getY());
                        // Create geofence
                        DialogMaker.geofenceDialog(MapActivity.this, graphicsLayer, ltLn.getY(), ltLn.getX(), gpsID);
                    }
                    return false;
                }
            });

            // Empty lists mean the process lost its statics. The credentials saved at login are
            // used to fetch the fleet again. getUserData() is read with index 0 as user and index
            // 1 as password.
            if (GlobalStatics.gpsIDs.isEmpty()) { // No fleet loaded: log in again from the stored user
                String[] userData = new DatabaseAdapter(this).getUserData();
                GlobalStatics.user = userData[0];
                GlobalStatics.pass = userData[1];
                GlobalStatics.IMEI = telephonyManager.getDeviceId();
                new RecoverDataTask().execute(WebServiceHandler.getLoginURL(userData[0], userData[1], GlobalStatics.IMEI));
            }
            else
                gpsID = GlobalStatics.gpsIDs.get(0);
    }
    // Clears the session data and returns to the login screen
    public void logOut() {

        // Back to main activity
        Intent intent = new Intent(this, MainActivity.class);

        // finish() below also triggers onDestroy, which repeats the clearing and cancels the
        // alarm. Erasing the database here is what keeps a later MapActivity from restoring this
        // session.
        mMapView.removeAll(); // Clears the map
        GlobalStatics.clearData(); // Clears global static lists
        GlobalStatics.pendingReports.clear(); // Unread reports point at this session's vehicles
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
        databaseAdapter.eraseUserData();
        databaseAdapter.eraseGeofencesData();

        // Cancels any existing notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHandler.notificationID);

        // Send user to main activity.
        startActivity(intent);
        finish();
    }

    private class RecoverDataTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(MapActivity.this);
        int login = 0;

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Restaurando sesión...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Login again
            login = WebServiceHandler.getLoginData(MapActivity.this, params[0], 1);

            DatabaseAdapter databaseAdapter = new DatabaseAdapter(MapActivity.this);
            // Geofences are restored only after a successful login.
            if (login == 1)
                databaseAdapter.getGeofencesData(); // Restore geofence data
            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            dialog.dismiss();
            if (login == 1){
                // removeAll() drops the layers too, so graphicsLayer is added back before markers
                // are redrawn into it. get(0) below assumes a successful login loaded at least one
                // device.
                mMapView.removeAll(); // Clears the map
                mMapView.addLayer(graphicsLayer);
                GlobalStatics.createMapElements(graphicsLayer);
                gpsID = GlobalStatics.gpsIDs.get(0);
                GlobalStatics.highlightGPS(0, true);
                GlobalStatics.updateMarkers();
                GlobalStatics.checkGeofences();
            }
            else{
                Toast toast = Toast.makeText(getApplicationContext(), "Error de sesión", Toast.LENGTH_SHORT);
                toast.show();
                // go to login activity
                Intent intent = new Intent(MapActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    // ************************************************
    // W E B  S E R V I C E   S P E C I F I C S
    // ************************************************

    // This class creates a separate thread so the app does not lock while connecting to
    // the server. Also takes advantage of that to show a loading dialog.

    private class GetRouteTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(MapActivity.this);
        /**
         * Holds the result of the route request rather than a login. 1 means the data was
         * received.
         */
        int login = 0;

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Actualizando Datos del Vehículo...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            login = WebServiceHandler.getRouteData(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            dialog.dismiss();
            if (login == 1){
                GlobalStatics.updateMarkers();
                GlobalStatics.checkGeofences();
            }
            else{
                Toast toast = Toast.makeText(getApplicationContext(), "No se pudo contactar el servidor", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    private class WriteGeofenceDataTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = new ProgressDialog(MapActivity.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Actualizando Datos...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            DatabaseAdapter databaseAdapter = new DatabaseAdapter(MapActivity.this);
            databaseAdapter.insertGeofencesData(GlobalStatics.geofences);
            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            dialog.dismiss();
        }
    }

    public void getRoute(long _gpsID) {
        GetRouteTask task = new GetRouteTask();
        // Device ID and 100 are passed as the route URL's parameters.
        task.execute(WebServiceHandler.getRouteURL(_gpsID, 100));
    }

    public void writeGeofenceData() {
        WriteGeofenceDataTask task = new WriteGeofenceDataTask();
        task.execute();
    }

    // ************************************************
    // A N D R O I D  C O N T R O L   S P E C I F I C S
    // ************************************************

    // Initializes the option button of the toolbar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    // Function for selecting options from the toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // When "assistance" button the toolbar is pressed
            case R.id.action_assistance:
            {
                DialogMaker.assistanceDialog(this);
                return true;
            }

            // When "notifications" button the toolbar is pressed
            case R.id.action_notifications:
            {
                DialogMaker.notificationsDialog(this, mMapView, telephonyManager, GlobalStatics.pendingReports);
                // Reports are shown once. Clearing them also keeps onResume from opening the same
                // dialog again.
                GlobalStatics.pendingReports.clear();
                return true;
            }

            // When "select car" button the toolbar is pressed
            case R.id.action_selectCar:
            {
                DialogMaker.selectGPSDialog(this, mMapView, graphicsLayer);
                return true;
            }

            // When "map settings" button the toolbar is pressed
            case R.id.action_mapsettings:
            {
                DialogMaker.mapTypeDialog(this, mMapView);
                return true;
            }

            case R.id.action_logout:
            {
                logOut();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // Asks the user whether to log out
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Advertencia");
        builder.setMessage("¿Desea cerrar sesión?");
        builder.setPositiveButton("Cerrar sesión", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                logOut();
                dialog.dismiss();
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Touching outside dismisses the dialog the same way as "Cancelar".
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(true);
    }

    // Pauses map when not in use
    protected void onPause() {
        super.onPause();
        mMapView.pause();
    }
    // Resumes map when function returned
    protected void onResume() {
        super.onResume();
        mMapView.unpause();
        // Forces a redraw, since markers may have changed while the map was paused.
        mMapView.invalidate();
        GlobalStatics.checkGeofences();
        Calendar cal = Calendar.getInstance();
        Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Re-arms the alarm with a fresh first run 30 s after resuming, e.g. at resume time R the
        // next run is R + 30000 ms.
        alarm.cancel(pintent);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 30000, 30 * 1000, pintent);

        // Selects GPS related to the first pending report
        if (GlobalStatics.pendingReports.size() > 0){
            // Only the first report decides the selected and centered device. Every report's
            // device and geofence is still set to alert below.
            GPSDevice alertGPS = GlobalStatics.pendingReports.get(0).gpsDevice;
            gpsID = alertGPS.id;
            GlobalStatics.highlightGPS(GlobalStatics.gpsDevices.indexOf(alertGPS), true);
            mMapView.centerAt(alertGPS.point, true);

            // Sets all GPS and Geofence alert markers to alert mode
            for (int i = 0; i < GlobalStatics.pendingReports.size(); i++){
                GlobalStatics.pendingReports.get(i).gpsDevice.setAlert();
                // A deleted geofence's marker is left untouched.
                if (!GlobalStatics.pendingReports.get(i).geofence.isDeleted){
                    Geofence alertGeofence = GlobalStatics.pendingReports.get(i).geofence;
                    alertGeofence.setAlert();
                }
            }

            DialogMaker.notificationsDialog(this, mMapView, telephonyManager, GlobalStatics.pendingReports); // Shows the first dialog
            GlobalStatics.pendingReports.clear();

        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // The remaining steps run on every destroy, rotation included. The alarm is cancelled here
        // and set again by the new instance's onResume.
        if (!isChangingConfigurations()) // A rotation keeps the session for the screen that replaces this one
            GlobalStatics.clearData(); // Clears global static lists
        // Cancels any existing notifications
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHandler.notificationID);
        // Stops the background service.
        Intent intent = new Intent(this, BackgroundService.class);
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarm.cancel(pintent);
    }

}
