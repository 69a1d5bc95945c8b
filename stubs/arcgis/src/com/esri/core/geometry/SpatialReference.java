// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): a spatial reference by its well-known id.
package com.esri.core.geometry;

public class SpatialReference {
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    boolean isWebMercator() {
        return wkid == 102113 || wkid == 102100 || wkid == 3857;
    }
}
