// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): a coloured area with an outline.
package com.esri.core.symbol;

public class SimpleFillSymbol implements Symbol {
    public enum STYLE { SOLID }

    private final int color;
    private final STYLE style;
    private SimpleLineSymbol outline;

    public SimpleFillSymbol(int color, STYLE style) {
        this.color = color;
        this.style = style;
    }

    public void setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
    }

    public int getColor() {
        return color;
    }
}
