// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): told of a long press on the map, at its screen position.
package com.esri.android.map.event;

public interface OnLongPressListener {
    boolean onLongPress(float x, float y);
}
