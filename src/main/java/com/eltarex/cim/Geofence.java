package com.eltarex.cim;

import android.graphics.Color;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

import java.util.ArrayList;

/**
 * A circular zone with a per-device inside/outside flag; isGPSInside is kept index-aligned with
 * gpsIDs.
 */
public class Geofence {
	private GraphicsLayer graphicsLayer;

	public ArrayList<Long> gpsIDs = new ArrayList<Long>();
	public ArrayList<Boolean> isGPSInside = new ArrayList<Boolean>();
	public boolean isDeleted = false;
	public int markerID = -1;
	public int circleID = -1;
	public String name;
	public int radius;
	public double lat, lng;

	public Geofence(GraphicsLayer _graphicsLayer, double _lat, double _lng,
			int _type, String _name, int _radius, ArrayList<Long> _gpsIDs,
			boolean _isGPSInside) {
		// Throws if the name is null.
		name = _name.isEmpty() ? "N/A" : _name;
		radius = _radius;
		lat = _lat;
		lng = _lng;
		gpsIDs = _gpsIDs;
		graphicsLayer = _graphicsLayer;
		for (int i = 0; i < gpsIDs.size(); i++)
			isGPSInside.add(false);
		// Only the first device gets the given initial state; this throws if the ID list is empty.
		isGPSInside.set(0, _isGPSInside);

		// A null layer creates the zone without graphics; circleID and markerID then stay -1 and
		// the colour setters do nothing.
		if (_graphicsLayer != null) {
			circleID = _graphicsLayer.addGraphic(getCircle(_lat, _lng,
					_radius, Color.argb(50, 0, 0, 255)));
			markerID = _graphicsLayer.addGraphic(getMarker(_lat, _lng,
					Color.BLUE));
			// The translucent circle goes behind other graphics so markers over it stay clickable
			// and visible.
			_graphicsLayer.sendToBack(circleID);
			GlobalStatics.geofenceMarkersIDs.add(markerID);
		}
		GlobalStatics.geofences.add(this);

		// The zone must be registered in the global list first, because checkGeofence looks it up
		// by index.
		int indx = GlobalStatics.geofences.indexOf(this);
		if (_graphicsLayer != null)
			GlobalStatics.checkGeofence(indx);
	}

	public void delete() {
		// Cast to Object so the list removes the ID by value, not the element at that position.
		GlobalStatics.geofenceMarkersIDs.remove((Object) markerID);
		GlobalStatics.geofences.remove(this);

		// A zone created without a layer has no graphics to remove.
		if (circleID != -1 && markerID != -1) {
			graphicsLayer.removeGraphic(markerID);
			graphicsLayer.removeGraphic(circleID);
		}
		isDeleted = true;
	}

	public void editGeofenceData(String _name, int _radius,
			ArrayList<Long> _gpsIDs) {
		name = _name;
		radius = _radius;
		gpsIDs = _gpsIDs;
		// Every flag restarts as outside, so a device already inside will raise an "entered"
		// report on the next check.
		isGPSInside.clear();
		for (int i = 0; i < gpsIDs.size(); i++)
			isGPSInside.add(false);
	}

	/**
	 * Draws a zone created without a layer (as read back from the database) on the given layer,
	 * which it keeps for later colour changes and deletion.
	 */
	public void createMapElements(GraphicsLayer _graphicsLayer) {
		graphicsLayer = _graphicsLayer;
		circleID = _graphicsLayer.addGraphic(getCircle(lat, lng, radius,
				Color.argb(50, 0, 0, 255)));
		markerID = _graphicsLayer.addGraphic(getMarker(lat, lng, Color.BLUE));
		_graphicsLayer.sendToBack(circleID);
		GlobalStatics.geofenceMarkersIDs.add(markerID);
	}

	public void setAlert() {
		if (circleID != -1 && markerID != -1) {
			graphicsLayer.updateGraphic(markerID,
					getMarker(lat, lng, Color.RED));
			graphicsLayer.updateGraphic(circleID, getCircle(lat, lng, radius,
					Color.argb(50, 255, 0, 0)));
		}
	}

	public void setInside() {
		if (circleID != -1 && markerID != -1) {
			graphicsLayer.updateGraphic(markerID,
					getMarker(lat, lng, Color.YELLOW));
			graphicsLayer.updateGraphic(circleID, getCircle(lat, lng, radius,
					Color.argb(50, 255, 255, 0)));
		}
	}

	public void setIdle() {
		if (circleID != -1 && markerID != -1) {
			graphicsLayer.updateGraphic(markerID,
					getMarker(lat, lng, Color.BLUE));
			graphicsLayer.updateGraphic(circleID, getCircle(lat, lng, radius,
					Color.argb(50, 0, 0, 255)));
		}
	}

	/**
	 * Approximates the circle with 40 vertices in map units around the projected centre, so the
	 * radius is taken in map units here, while the checks measure metres.
	 */
	private Graphic getCircle(double _lat, double _lng, double _radius,
			int _color) {
		Point pp = MapHandler.getPoint(_lat, _lng);
		int pointCount = 40;
		Polygon polygonGeometry = new Polygon();
		ArrayList<Point> pointCollection = new ArrayList<Point>();
		for (int i = 1; i <= pointCount; i++) {

			// angle in radians of the i-th vertex around the center
			double angle = 2 * Math.PI / pointCount * i;
			double x = pp.getX() + Math.cos(angle) * _radius;
			double y = pp.getY() + Math.sin(angle) * _radius;

			pointCollection.add(new Point(x, y));

		}

		// Add the points to the polygon. First set where the path starts (first
		// vertex).
		polygonGeometry.startPath(pointCollection.get(0));
		for (int i = 1; i < pointCollection.size(); i++)
			polygonGeometry.lineTo(pointCollection.get(i));

		// Close the path back to the starting point.
		polygonGeometry.lineTo(pointCollection.get(0));

		// Dashed outline in the given color, width 2.
		SimpleLineSymbol polygonOutline = new SimpleLineSymbol(_color, 2,
				SimpleLineSymbol.STYLE.DASH);

		// Solid fill in the given color.
		SimpleFillSymbol fillSymbol = new SimpleFillSymbol(_color,
				SimpleFillSymbol.STYLE.SOLID);
		fillSymbol.setOutline(polygonOutline);

		// Return the polygon graphic.
		return new Graphic(polygonGeometry, fillSymbol);
	}

	private Graphic getMarker(double _lat, double _lng, int _color) {
		// Create the SimpleMarkerSymbol as a circle in the given color.
		SimpleMarkerSymbol markerSymbol = new SimpleMarkerSymbol(_color, 10,
				SimpleMarkerSymbol.STYLE.CIRCLE);
		Point point = MapHandler.getPoint(_lat, _lng);
		return new Graphic(point, markerSymbol);
	}

	public Point getPoint() {
		return MapHandler.getPoint(lat, lng);
	}
}
