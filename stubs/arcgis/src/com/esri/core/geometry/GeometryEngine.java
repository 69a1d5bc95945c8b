// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): projects points between WGS84 (4326) and Web Mercator (102113, 102100, 3857).
package com.esri.core.geometry;

public class GeometryEngine {
    private static final double EARTH_RADIUS = 6378137;

    public static Geometry project(double longitude, double latitude, SpatialReference spatialReference) {
        return project(new Point(longitude, latitude), SpatialReference.create(4326), spatialReference);
    }

    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        // Only points can be projected here; any other geometry throws ClassCastException, unlike
        // ArcGIS, which projects every geometry type.
        Point point = (Point) geometry;
        if (from.isWebMercator() == to.isWebMercator())
            return point;
        if (to.isWebMercator())
            return new Point(EARTH_RADIUS * Math.toRadians(point.getX()),
                    EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(point.getY()) / 2)));
        return new Point(Math.toDegrees(point.getX() / EARTH_RADIUS),
                Math.toDegrees(2 * Math.atan(Math.exp(point.getY() / EARTH_RADIUS)) - Math.PI / 2));
    }
}
