// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): what a graphic is drawn with.
package com.esri.core.symbol;

public interface Symbol {
}
