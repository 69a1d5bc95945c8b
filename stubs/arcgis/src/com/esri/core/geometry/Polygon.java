// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): an area bounded by its paths.
package com.esri.core.geometry;

public class Polygon extends MultiPath {
}
