/*
 * Records one zone entry or exit and turns it into a Spanish sentence; names are copied at
 * creation, so later renames don't change the text.
 */
package com.eltarex.cim;

public class GeofenceReport {
	public Geofence geofence;
	public GPSDevice gpsDevice;
	public String geofenceName, gpsName;
	public String time;
	public int alertType;
	public String alertText;

	public GeofenceReport(GPSDevice _gpsDevice, Geofence _geofence,
			String _time, int _alertType) {
		gpsDevice = _gpsDevice;
		geofence = _geofence;
		geofenceName = _geofence.name;
		gpsName = _gpsDevice.name;
		time = _time;
		alertType = _alertType;
		// Type 1 means the device left; any other value is worded as an entry.
		if (_alertType == 1)
			alertText = "' salió de la Geocerca '";
		else
			alertText = "' entró a la Geocerca '";
	}

	public String generateBody() {
		return "El vehículo '" + gpsName + alertText + geofenceName
				+ "' a las " + time + ".";
	}
}
