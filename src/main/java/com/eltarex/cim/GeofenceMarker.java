/*
 * Places one point graphic on a graphics layer and later moves it using the graphic ID the layer
 * returned, keeping the latest coordinates and map point.
 */
package com.eltarex.cim;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;

public class GeofenceMarker {
	protected GraphicsLayer graphicsLayer;
	protected int id;
	protected double lat, lng;
	protected double radius;
	protected Color color;
	protected Point point;

	public GeofenceMarker(double _lat, double _lng,
			GraphicsLayer _graphicsLayer, Drawable _drawable) {
		lat = _lat;
		lng = _lng;
		id = createMarker(_lat, _lng, _graphicsLayer, _drawable);
		graphicsLayer = _graphicsLayer;
	}

	private int createMarker(double _lat, double _lng,
			GraphicsLayer _graphicsLayer, Drawable _drawable) {
		MarkerSymbol markerSymbol;
		// Without a drawable, for example when an image failed to load, a red 10-pixel circle is
		// drawn instead.
		if (_drawable != null)
			markerSymbol = new PictureMarkerSymbol(_drawable);
		else
			markerSymbol = new SimpleMarkerSymbol(Color.RED, 10,
					SimpleMarkerSymbol.STYLE.CIRCLE);

		point = MapHandler.getPoint(_lat, _lng);
		Graphic pointGraphic = new Graphic(point, markerSymbol);
		return _graphicsLayer.addGraphic(pointGraphic);
	}

	public void updateLocation(double _lat, double _lng) {
		lat = _lat;
		lng = _lng;
		point = MapHandler.getPoint(_lat, _lng);
		// Moves the existing graphic by ID rather than adding a new one, so getID stays valid for
		// selection and lookups.
		graphicsLayer.updateGraphic(id, point);
	}

	public int getID() {
		return id;
	}

	public Point getPoint() {
		return point;
	}

	public GraphicsLayer getGraphicsLayer() {
		return graphicsLayer;
	}
}
