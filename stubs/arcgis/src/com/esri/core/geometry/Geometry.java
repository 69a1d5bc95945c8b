// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): the base of the geometries.
package com.esri.core.geometry;

public abstract class Geometry {
}
