// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): a coloured line.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {
    public enum STYLE { DASH }

    private final int color;
    private final float width;
    private final STYLE style;

    public SimpleLineSymbol(int color, float width, STYLE style) {
        this.color = color;
        this.width = width;
        this.style = style;
    }

    public int getColor() {
        return color;
    }
}
