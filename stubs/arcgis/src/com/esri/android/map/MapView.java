// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): a map view that draws no basemap (a map
// view is a renderer). It keeps its layers, centre and map type, maps screen pixels to Web Mercator at a
// fixed resolution around its centre, shows a callout, and turns touches into taps and long presses.
package com.esri.android.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    /** Map units (Web Mercator metres) per screen pixel. */
    private static final double RESOLUTION = 5;

    private final List<GraphicsLayer> layers = new ArrayList<>();
    private final Callout callout = new Callout(this);
    private final GestureDetector gestureDetector;
    private Point center = new Point(0, 0);
    private MapOptions mapOptions;
    private OnSingleTapListener onSingleTapListener;
    private OnLongPressListener onLongPressListener;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (onSingleTapListener != null)
                    onSingleTapListener.onSingleTap(event.getX(), event.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (onLongPressListener != null)
                    onLongPressListener.onLongPress(event.getX(), event.getY());
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        onSingleTapListener = listener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        onLongPressListener = listener;
    }

    public void addLayer(GraphicsLayer layer) {
        layers.add(layer);
        layer.mapView = this;
    }

    public GraphicsLayer[] getLayers() {
        return layers.toArray(new GraphicsLayer[0]);
    }

    public void removeAll() {
        for (GraphicsLayer layer : layers)
            layer.mapView = null;
        layers.clear();
    }

    /**
     * The animated flag is ignored and the centre moves at once; ArcGIS can animate the pan.
     */
    public void centerAt(Point point, boolean animated) {
        center = point;
    }

    public Point getCenter() {
        return center;
    }

    public boolean isLoaded() {
        return isLaidOut();
    }

    /**
     * Always 102100 here, whatever layers are added; ArcGIS takes it from the map's first layer.
     */
    public SpatialReference getSpatialReference() {
        return SpatialReference.create(102100);
    }

    public Point toMapPoint(float x, float y) {
        return new Point(center.getX() + (x - getWidth() / 2.0) * RESOLUTION,
                center.getY() - (y - getHeight() / 2.0) * RESOLUTION);
    }

    public Point toScreenPoint(Point point) {
        return new Point((point.getX() - center.getX()) / RESOLUTION + getWidth() / 2.0,
                (center.getY() - point.getY()) / RESOLUTION + getHeight() / 2.0);
    }

    public Callout getCallout() {
        return callout;
    }

    public void setMapOptions(MapOptions options) {
        mapOptions = options;
    }

    public MapOptions getMapOptions() {
        return mapOptions;
    }

    // Nothing is drawn or fetched in the background, so there is nothing to pause.
    public void pause() {
    }

    public void unpause() {
    }
}
