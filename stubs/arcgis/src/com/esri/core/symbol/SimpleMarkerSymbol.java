// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): a point drawn as a coloured shape.
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends MarkerSymbol {
    public enum STYLE { CIRCLE }

    private final int color;
    private final int size;
    private final STYLE style;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        this.color = color;
        this.size = size;
        this.style = style;
    }
}
