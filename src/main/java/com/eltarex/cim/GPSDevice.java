/*
 * Tracks one GPS device's latest position and texts, plus a trail of recent points drawn on a
 * graphics layer as a dashed line beside a marker. createMarker must run first: it stores the
 * layer, the marker and the line's graphic ID, which updateGraphics, highlightMarker, dimMarker
 * and removeRoute all rely on. updateLocation only changes state; updateGraphics then moves the
 * marker and rebuilds the line from the trail.
 */
package com.eltarex.cim;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;

import java.util.ArrayList;

import org.json.JSONObject;

public class GPSDevice {

	public long id;
	/**
	 * Stays -1 until createMarker adds the line, so setAlert and setIdle skip devices not yet
	 * drawn.
	 */
	public int polylineID = -1;
	public String name;
	public String imagePath;
	public String time;
	public double lat, lng;
	public String date;
	public String pdi_origen;
	public String pdi_destino;
	public String text;
	public String smstext;
	public Point point;
	public ArrayList<Point> previousPoints = new ArrayList<Point>();
	public Polyline polyline;

	public Marker marker;
	public GraphicsLayer graphicsLayer;

	public GPSDevice(long _id, String _name, String _imagePath, String _time,
			double _lat, double _lng, String _date, String _pdi_origen,
			String _pdi_destino, String _text, String _smstext) {
		id = _id;
		name = _name;
		imagePath = _imagePath;
		time = _time;
		lat = _lat;
		lng = _lng;
		date = _date;
		pdi_origen = _pdi_origen;
		pdi_destino = _pdi_destino;
		text = _text;
		smstext = _smstext;
		point = MapHandler.getPoint(_lat, _lng);
		// A zero longitude starts the device with an empty trail.
		if (_lng != 0)
			previousPoints.add(MapHandler.getPoint(_lat, _lng));
	}

	public Marker createMarker(GraphicsLayer _graphicsLayer, Drawable _drawable) {
		SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.BLUE, 2,
				SimpleLineSymbol.STYLE.DASH);
		Polyline lineGeometry = new Polyline();
		lineGeometry.startPath(MapHandler.getPoint(lat, lng));

		Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
		polylineID = _graphicsLayer.addGraphic(lineGraphic);

		marker = MapHandler.createMarker(lat, lng, _graphicsLayer, _drawable);
		graphicsLayer = _graphicsLayer;
		return marker;
	}

	public void updateLocation(double _lat, double _lng, String _time,
			String _date, String _pdi_origen, String _pdi_destino,
			String _text, String _smstext) {

		Point newPoint = MapHandler.getPoint(_lat, _lng);
		// Reports with zero longitude, or at a point still in the trail, are dropped whole, time
		// included.
		if (_lng != 0 && !previousPoints.contains(newPoint)) {
			time = _time;
			// Only a real move stores the point and the other fields; the time above is refreshed
			// either way.
			if (_lat != lat || _lng != lng) {
				previousPoints.add(newPoint);

				point = newPoint;
				lat = _lat;
				lng = _lng;
				time = _time;
				date = _date;
				pdi_origen = _pdi_origen;
				pdi_destino = _pdi_destino;
				text = _text;
				smstext = _smstext;
				// Caps the trail at five: a sixth point makes size 6, and the oldest, at index 0,
				// is removed.
				if (previousPoints.size() > 5)
					previousPoints.remove(0);
			}
		}
	}

	public void updateGraphics() {
		marker.updateLocation(lat, lng);

		Polyline lineGeometry = new Polyline();
		lineGeometry.startPath(MapHandler.getPoint(lat, lng));

		// Runs from the newest entry to the oldest, so the line goes back from the current
		// position along the path.
		for (int i = previousPoints.size() - 1; i > -1; i--)
			lineGeometry.lineTo(previousPoints.get(i));

		// Only the geometry is replaced, so a colour set by setAlert stays on the line.
		graphicsLayer.updateGraphic(polylineID, lineGeometry);
	}

	public String getGPSData() {
		// JSONObject.quote escapes each value; coordinates are not included.
		return "{\"name\":" + JSONObject.quote(name) + ",\"time\":" + JSONObject.quote(time) + ",\"date\":"
				+ JSONObject.quote(date) + ",\"pdi_origen\":" + JSONObject.quote(pdi_origen) + ",\"pdi_destino\":"
				+ JSONObject.quote(pdi_destino) + ",\"text\":" + JSONObject.quote(text) + ",\"smstext\":" + JSONObject.quote(smstext) + "}";
	}

	public Marker getMarker() {
		return marker;
	}

	public String getName() {
		return name;
	}

	/**
	 * Selects the marker on its layer and brings it to the front; callers that want the info
	 * window open it themselves.
	 */
	public void highlightMarker(boolean _showInfo) {
		graphicsLayer.setSelectedGraphics(new int[] { marker.getID() }, true);
		MapHandler.raiseMarker(marker.getID(), graphicsLayer);
	}

	public void dimMarker() {
		graphicsLayer.setSelectedGraphics(new int[] { marker.getID() }, false);
	}

	/**
	 * Draws the trail in red; like the zone's colour setters, does nothing before createMarker.
	 */
	public void setAlert() {
		if (polylineID != -1)
			graphicsLayer.updateGraphic(polylineID, new SimpleLineSymbol(
					Color.RED, 2, SimpleLineSymbol.STYLE.DASH));
	}

	public void setIdle() {
		if (polylineID != -1)
			graphicsLayer.updateGraphic(polylineID, new SimpleLineSymbol(
					Color.BLUE, 2, SimpleLineSymbol.STYLE.DASH));
	}

	public void setRoute(ArrayList<Point> _points, double _lat, double _lng) {
		lat = _lat;
		lng = _lng;
		// The given list is kept, not copied; an empty list throws here, and nothing is redrawn
		// until updateGraphics runs.
		point = _points.get(_points.size() - 1);
		previousPoints = _points;
	}

	public void removeRoute() {
		// Trims a route set by setRoute back to the newest five points, then redraws.
		while (previousPoints.size() > 5)
			previousPoints.remove(0);
		updateGraphics();
	}
}
