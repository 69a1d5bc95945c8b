// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): the basemap type a map view is set to.
package com.esri.android.map;

public class MapOptions {
    public enum MapType { STREETS, SATELLITE, HYBRID, TOPO }

    private final MapType mapType;

    public MapOptions(MapType mapType) {
        this.mapType = mapType;
    }

    public MapType getMapType() {
        return mapType;
    }
}
