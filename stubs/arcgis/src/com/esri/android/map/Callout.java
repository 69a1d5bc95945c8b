// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): shows a view on its map view at a map point.
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

public class Callout {
    private final MapView mapView;
    private View content;

    Callout(MapView mapView) {
        this.mapView = mapView;
    }

    public void show(Point point, View view) {
        hide();
        Point screen = mapView.toScreenPoint(point);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) screen.getX();
        params.topMargin = (int) screen.getY();
        view.setClickable(true);
        view.setVisibility(View.VISIBLE);
        mapView.addView(view, params);
        content = view;
    }

    public void hide() {
        if (content != null)
            mapView.removeView(content);
        content = null;
    }
}
