/*
 * Static helpers for the map screen. They turn latitude and longitude into projected points,
 * create markers, and sort a tapped graphic ID into a category by looking it up in the ID lists
 * held by GlobalStatics. They also reorder graphics within a layer and open or hide the map's
 * single callout. The device callout is built from the device's JSON text, and the geofence
 * callout from the geofence name. Tapping inside either callout opens the matching DialogMaker
 * dialog and then hides the callout.
 */
package com.eltarex.cim;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import org.json.JSONObject;

public class MapHandler {

    /* Returns point using Web Mercator and regular longitude/latitude values */
    public static Point getPoint(double _lat, double _lng)
    {
        // The projection takes x before y, so longitude is passed first even though the parameters
        // list latitude first.
        return (Point)GeometryEngine.project(_lng, _lat, SpatialReference.create(102113));
    }

    public static void clearMarkers(GraphicsLayer _graphicsLayer)
    {
        _graphicsLayer.removeAll();
    }

    public static Marker createMarker(double _lat, double _lng, GraphicsLayer _graphicsLayer, Drawable _drawable){
        return new Marker(_lat, _lng, _graphicsLayer, _drawable);
    }

    public static void showGPSInfoWindow(GPSDevice _gpsDevice, MapView _mapView, GraphicsLayer _graphicsLayer, MapActivity _mapActivity){
        // The map is centered on the device before the callout opens, so the callout appears at
        // the marker.
        _mapView.centerAt(_gpsDevice.getMarker().getPoint(), true);
        View infoWindowView = getInfoWindowView(_mapActivity, _gpsDevice.getGPSData(),
                _mapView, _graphicsLayer, _gpsDevice);
        _mapView.getCallout().show(_gpsDevice.getMarker().getPoint(), infoWindowView);

    }

    public static void showGeofenceInfoWindow(final Geofence _geofence, final MapView _mapView, final MapActivity _mapActivity){
        _mapView.centerAt(_geofence.getPoint(), true);
        TextView textView = new TextView(_mapActivity);
        textView.setText(_geofence.name);
        // Tapping the callout text opens the geofence dialog and then hides the callout, so the
        // two are never open together.
        textView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DialogMaker.geofenceInfoDialog(_mapActivity, _mapView, _geofence);
                closeInfoWindow(_mapView);
            }
        });
        _mapView.getCallout().show(_geofence.getPoint(), textView);
    }

    // Identify the marker based on its ID
    public static int identifyMarker(int _markerID) {
        int code;
        // Device IDs are checked first, so an ID present in both lists is reported as 1. An ID in
        // neither list gives 0. For example, an ID found only in geofenceMarkersIDs returns 2.
        if (GlobalStatics.gpsMarkersIDs.contains(_markerID)) {
            code = 1;
        }
        else if (GlobalStatics.geofenceMarkersIDs.contains(_markerID)) {
            code = 2;
        }
        else{
            code = 0;
        }

        return code;
    }

    public static void closeInfoWindow(MapView _mapView){
        _mapView.getCallout().hide();
    }

    // Brings the marker to the front of its layer
    public static void raiseMarker(int _markerID, GraphicsLayer _graphicLayer) {
        _graphicLayer.bringToFront(_markerID);
    }

    // Sends the marker to the back of its layer
    public static void lowerMarker(int _graphicID, GraphicsLayer _graphicLayer) {
        _graphicLayer.sendToBack(_graphicID);
    }

    // Returns info window view
    public static View getInfoWindowView(final MapActivity _activity, String _json, final MapView _mapView, final GraphicsLayer _graphicsLayer, final GPSDevice _gpsDevice) {
        // Acts as the layout switch: 1 returns the route layout v2, and anything else returns the
        // default layout v.
        Integer v_flag = 0;
        // Both layouts are inflated on every call, although only one is returned.
        View v2 = _activity.getLayoutInflater().inflate(R.layout.custom_info_contents, null);
        View v = _activity.getLayoutInflater().inflate(R.layout.custom_info, null);
        try {
            JSONObject jObject = new JSONObject(_json);
            // A "pdi_origen" that is missing, empty or only whitespace goes to the default layout.
            // For example, "  " trims to length 0 and falls through to the else branch.
            if (jObject.has("pdi_origen") && jObject.getString("pdi_origen") != null && jObject.getString("pdi_origen").trim().length()!=0) {
                TextView tv_tittle = (TextView) v2.findViewById(R.id.v_tittle2);
                TextView tv_date = (TextView) v2.findViewById(R.id.v_date2);
                TextView tv_time = (TextView) v2.findViewById(R.id.v_time2);
                TextView tv_pdi_origen = (TextView) v2.findViewById(R.id.v_pdi_origen2);
                TextView tv_pdi_destino = (TextView) v2.findViewById(R.id.v_pdi_destino2);
                TextView tv_sms_text = (TextView) v2.findViewById(R.id.v_sms_text2);

                tv_date.setText("FECHA:" + jObject.getString("date"));
                tv_time.setText("HORA:" + jObject.getString("time"));
                tv_sms_text.setText(jObject.getString("smstext"));
                tv_pdi_origen.setText("PDO:" + jObject.getString("pdi_origen"));
                tv_pdi_destino.setText("PDD:" + jObject.getString("pdi_destino"));
                tv_tittle.setText(jObject.getString("name"));
                // The flag is set only after every field has been read, so a key missing partway
                // through leaves it at 0.
                v_flag = 1;
            }
            else {
                TextView tv_tittle = (TextView) v.findViewById(R.id.v_tittle);
                TextView tv_date = (TextView) v.findViewById(R.id.v_date);
                TextView tv_time = (TextView) v.findViewById(R.id.v_time);
                TextView tv_sms_text = (TextView) v.findViewById(R.id.v_sms_text);

                tv_date.setText("FECHA:" + jObject.getString("date"));
                tv_time.setText("HORA:" + jObject.getString("time"));
                tv_sms_text.setText(jObject.getString("smstext"));
                tv_tittle.setText(jObject.getString("name"));
                Button b_button = (Button) v.findViewById(R.id.v_button);
                // Only the default layout gets a button. It opens the device dialog for this same
                // device and then closes the callout.
                b_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogMaker.gpsInfoDialog(_activity, _graphicsLayer, _gpsDevice);
                        closeInfoWindow(_mapView);
                    }
                });
                v_flag = 0;
            }
        } catch (Throwable e) {
            // getString throws on a missing key, and that ends up here. The default layout is then
            // returned with only the fields set before the failure, and possibly without its
            // button listener.
            System.out.println("Could not parse malformed JSON: \"" + _json + "\"");
        }
        if (v_flag != 0) return v2;
        else return v;
    }

}
