/*
 * Represents one point graphic in an ArcGIS graphics layer. The constructor draws the graphic and
 * keeps both the ID the layer assigns and the layer itself. updateLocation later uses that ID and
 * layer to move the same graphic rather than adding a new one.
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

public class Marker {

    protected GraphicsLayer graphicsLayer;
    protected Point point;
    protected int id;
    protected double lat;
    protected double lng;


    public Marker(double _lat, double _lng, GraphicsLayer _graphicsLayer, Drawable _drawable) {
        lat = _lat;
        lng = _lng;
        // createMarker also sets point as a side effect. Only the ID returned by the layer is
        // stored here.
        id = createMarker(_lat, _lng, _graphicsLayer, _drawable);
        graphicsLayer = _graphicsLayer;
    }


    // Draws a marker on a map from given coordinates. Returns the generated marker's id
    private int createMarker (double _lat, double _lng, GraphicsLayer _graphicsLayer, Drawable _drawable) {

        MarkerSymbol markerSymbol;

        // With no drawable, the marker falls back to a red circle of size 10.
        if (_drawable != null) {
            markerSymbol = new PictureMarkerSymbol(_drawable);
        }
        else {
            markerSymbol = new SimpleMarkerSymbol(Color.RED, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
        }

        point = MapHandler.getPoint(_lat, _lng);
        Graphic pointGraphic = new Graphic(point, markerSymbol);
        return _graphicsLayer.addGraphic(pointGraphic);
    }

    public void updateLocation(double _lat, double _lng) {
        lat = _lat;
        lng = _lng;
        point = MapHandler.getPoint(_lat, _lng);
        // Only the geometry of the existing graphic is replaced, so the symbol chosen at
        // construction stays the same.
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
