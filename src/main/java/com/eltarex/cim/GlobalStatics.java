/*
 * Holds the app-wide state in static lists: devices with their IDs and names, loaded icons, and
 * zones with their marker IDs. Several lists are parallel and must stay index-aligned: gpsDevices,
 * gpsIDs and gpsNames through addGPS; gpsMarkers and gpsMarkersIDs through createMapElements;
 * imageIDs and images; geofences and geofenceMarkersIDs. checkGeofences measures each zone's
 * assigned devices against its radius, recolours zones and trails, and returns entry and exit
 * reports, while checkGeofence sets one zone's inside flags without reporting.
 */
package com.eltarex.cim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import com.esri.android.map.GraphicsLayer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class GlobalStatics {
	public static ArrayList<Long> gpsIDs = new ArrayList<Long>();
	public static ArrayList<String> gpsNames = new ArrayList<String>();

	public static ArrayList<Marker> gpsMarkers = new ArrayList<Marker>();
	public static ArrayList<Integer> gpsMarkersIDs = new ArrayList<Integer>();

	public static ArrayList<GPSDevice> gpsDevices = new ArrayList<GPSDevice>();

	public static ArrayList<String> imageIDs = new ArrayList<String>();
	public static ArrayList<Drawable> images = new ArrayList<Drawable>();

	public static ArrayList<Marker> geofenceMarkers = new ArrayList<Marker>();
	public static ArrayList<Integer> geofenceMarkersIDs = new ArrayList<Integer>();
	public static ArrayList<Geofence> geofences = new ArrayList<Geofence>();

	public static ArrayList<GeofenceReport> pendingReports = new ArrayList<GeofenceReport>();

	public static String user;
	public static String pass;
	public static String IMEI;

	public static void clearData() {
		user = "";
		pass = "";
		IMEI = "";
		gpsDevices.clear();
		gpsIDs.clear();
		gpsNames.clear();
		gpsMarkers.clear();
		imageIDs.clear();
		images.clear();
		gpsMarkersIDs.clear();
		geofences.clear();
		geofenceMarkers.clear();
		geofenceMarkersIDs.clear();
	}

	public static void addGPS(Context context, long id, String name,
			String imagePath, String time, double lat, double lng, String date,
			String pdi_origen, String pdi_destino, String text, String smstext) {

		gpsDevices.add(new GPSDevice(id, name, imagePath, time, lat, lng, date,
				pdi_origen, pdi_destino, text, smstext));
		gpsIDs.add(id);
		gpsNames.add(name);
		// Each distinct image path is loaded once; a null from loadBitmap is still stored, so the
		// two image lists stay aligned.
		if (!imageIDs.contains(imagePath)) {
			imageIDs.add(imagePath);

			images.add(loadBitmap(context, imagePath));
		}
	}

	public static void updateData(int _indx, double _lat, double _lng,
			String _time, String _date, String _pdi_origen,
			String _pdi_destino, String _text, String _smstext) {
		// _indx is a position in gpsDevices, the same as the device's position in gpsIDs.
		gpsDevices.get(_indx).updateLocation(_lat, _lng, _time, _date,
				_pdi_origen, _pdi_destino, _text, _smstext);
	}

	public static void updateMarkers() {
		for (int i = 0; i < gpsDevices.size(); i++)
			gpsDevices.get(i).updateGraphics();
	}

	public static GPSDevice getGPSDevice(int _markerID) {
		// An unknown marker ID gives indexOf -1, and get then throws IndexOutOfBoundsException.
		return gpsDevices.get(gpsMarkersIDs.indexOf(_markerID));
	}

	public static Geofence getGeofence(int _markerID) {
		// Relies on geofenceMarkersIDs following the order of geofences; an unknown ID throws as
		// above.
		return geofences.get(geofenceMarkersIDs.indexOf(_markerID));
	}

	public static void deleteGeofence(Geofence _geofence) {
		_geofence.delete();
	}

	/**
	 * Must run after every addGPS, because each marker ID is appended in the same order as
	 * gpsDevices. The ID lists start afresh, as a screen created again draws everything anew.
	 */
	public static void createMapElements(GraphicsLayer _graphicsLayer) {
		gpsMarkers.clear();
		gpsMarkersIDs.clear();
		geofenceMarkersIDs.clear();
		for (int i = 0; i < gpsDevices.size(); i++) {
			Marker marker = gpsDevices.get(i).createMarker(_graphicsLayer,
					images.get(imageIDs.indexOf(gpsDevices.get(i).imagePath)));

			gpsMarkers.add(marker);
			gpsMarkersIDs.add(marker.getID());
		}
		// Zones read back from the database have no graphics until here.
		for (int i = 0; i < geofences.size(); i++)
			geofences.get(i).createMapElements(_graphicsLayer);
	}

	public static void highlightGPS(int indx, boolean _showInfo) {
		// Dims every device first, so only the chosen one stays selected.
		for (int i = 0; i < gpsDevices.size(); i++)
			gpsDevices.get(i).dimMarker();
		gpsDevices.get(indx).highlightMarker(_showInfo);
	}

	public static Drawable loadBitmap(Context context, String url) {
		Bitmap scaledIcon = null;
		try {
			InputStream in = new URL(url).openStream();
			// decodeStream returns null for unreadable data; the getWidth call then throws, and
			// the catch below turns that into a null result.
			Bitmap srcIcon = BitmapFactory.decodeStream(in);
			in.close();

			float density = context.getResources().getDisplayMetrics().density;
			double width = srcIcon.getWidth();
			double height = srcIcon.getHeight();
			// scale the longer side to 45px, adjusted by screen density
			if (width <= height) {
				double prop = (width / height);
				scaledIcon = Bitmap.createScaledBitmap(srcIcon,
						(int) (((int) (45 * prop)) * (1 + density / 15)),
						(int) (45 * (1 + density / 15)), false);
			} else {
				double prop = (height / width);
				scaledIcon = Bitmap.createScaledBitmap(srcIcon,
						(int) (45 * (1 + density / 15)),
						(int) (((int) (45 * prop)) * (1 + density / 15)), false);
			}

		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}

		// Without an image the marker falls back to a plain symbol.
		if (scaledIcon == null)
			return null;
		return new BitmapDrawable(context.getResources(), scaledIcon);
	}

	public static ArrayList<GeofenceReport> checkGeofences() {
		ArrayList<GeofenceReport> reports = new ArrayList<GeofenceReport>(0);
		boolean check;
		for (int i = 0; i < GlobalStatics.geofences.size(); i++) {
			Geofence g = GlobalStatics.geofences.get(i);
			double r = g.radius;
			double latGeo = g.lat;
			double lngGeo = g.lng;

			check = false;
			for (int j = 0; j < g.gpsIDs.size(); j++) {
				// A zone listing a device ID not in gpsIDs gets -1 here, and the get below throws.
				int index = GlobalStatics.gpsIDs.indexOf(g.gpsIDs.get(j));
				GPSDevice gpsDevice = GlobalStatics.gpsDevices.get(index);
				double latGPS = gpsDevice.lat;
				double lngGPS = gpsDevice.lng;
				Location lGeo = new Location("Geo");
				lGeo.setLatitude(latGeo);
				lGeo.setLongitude(lngGeo);
				Location lGPS = new Location("GPS");
				lGPS.setLatitude(latGPS);
				lGPS.setLongitude(lngGPS);
				// distanceTo gives metres, so the zone radius is compared as metres.
				float distance = lGeo.distanceTo(lGPS);

				// Example: with radius 500, a device 320 m away is inside; if its flag was false,
				// an entry report of type 2 is made.
				if (distance <= r) {
					g.setInside();
					if (g.isGPSInside.get(j) == false) {
						GeofenceReport report = new GeofenceReport(gpsDevice,
								g, gpsDevice.time, 2);
						reports.add(report);
						// The last colour call in the loop wins, so a crossing shows red unless a
						// later device in the same zone recolours it.
						g.setAlert();
						gpsDevice.setAlert();
						g.isGPSInside.set(j, true);
					}
					check = true;
				} else {
					// check records whether an earlier device in this zone was inside on this
					// pass; without it, an outside device would reset the zone to blue after an
					// inside one.
					if (!check)
						g.setIdle();
					if (g.isGPSInside.get(j) == true) {
						GeofenceReport report = new GeofenceReport(gpsDevice,
								g, gpsDevice.time, 1);
						reports.add(report);
						g.setAlert();
						gpsDevice.setAlert();
						g.isGPSInside.set(j, false);
					}
				}
			}

		}
		return reports;
	}

	/**
	 * Runs when a zone is created on a layer: it sets colours and inside flags from current
	 * positions but makes no reports, so a device already inside triggers no entry on the next
	 * checkGeofences.
	 */
	public static void checkGeofence(int indx) {
		boolean check;

		Geofence g = GlobalStatics.geofences.get(indx);
		double r = g.radius;
		double latGeo = g.lat;
		double lngGeo = g.lng;

		check = false;
		for (int j = 0; j < g.gpsIDs.size(); j++) {
			int index = GlobalStatics.gpsIDs.indexOf(g.gpsIDs.get(j));
			double latGPS = GlobalStatics.gpsDevices.get(index).lat;
			double lngGPS = GlobalStatics.gpsDevices.get(index).lng;
			Location lGeo = new Location("Geo");
			lGeo.setLatitude(latGeo);
			lGeo.setLongitude(lngGeo);
			Location lGPS = new Location("GPS");
			lGPS.setLatitude(latGPS);
			lGPS.setLongitude(lngGPS);
			float distance = lGeo.distanceTo(lGPS);
			if (distance <= r) {
				g.setInside();

				g.isGPSInside.set(j, true);

				check = true;
			} else {
				if (!check) {
					g.setIdle();
				}

				g.isGPSInside.set(j, false);
			}
		}
	}
}
