// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): a line through its paths' vertices.
package com.esri.core.geometry;

public class Polyline extends MultiPath {
}
