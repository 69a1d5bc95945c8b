// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): the symbols of point graphics.
package com.esri.core.symbol;

public abstract class MarkerSymbol implements Symbol {
}
