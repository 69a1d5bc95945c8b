// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): keeps graphics by id in draw order, with a
// selection, and finds the graphics under a screen point through the map view it was added to.
package com.esri.android.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only keeps the graphics and never draws them, unlike ArcGIS, which renders its graphics on the
 * map view.
 */
public class GraphicsLayer {
    private final Map<Integer, Graphic> graphics = new HashMap<>();
    private final List<Integer> drawOrder = new ArrayList<>(); // bottom first
    private final Set<Integer> selection = new HashSet<>();
    private int nextID = 1;
    MapView mapView;

    public int addGraphic(Graphic graphic) {
        int id = nextID++;
        graphics.put(id, graphic);
        drawOrder.add(id);
        return id;
    }

    public Graphic getGraphic(int id) {
        return graphics.get(id);
    }

    public int[] getGraphicIDs() {
        return toArray(drawOrder);
    }

    public void updateGraphic(int id, Graphic graphic) {
        if (graphics.containsKey(id))
            graphics.put(id, graphic);
    }

    public void updateGraphic(int id, Geometry geometry) {
        if (graphics.containsKey(id))
            graphics.put(id, new Graphic(geometry, graphics.get(id).getSymbol()));
    }

    public void updateGraphic(int id, Symbol symbol) {
        if (graphics.containsKey(id))
            graphics.put(id, new Graphic(graphics.get(id).getGeometry(), symbol));
    }

    public void removeGraphic(int id) {
        graphics.remove(id);
        drawOrder.remove((Integer) id);
        selection.remove(id);
    }

    public void removeAll() {
        graphics.clear();
        drawOrder.clear();
        selection.clear();
    }

    public void bringToFront(int id) {
        if (drawOrder.remove((Integer) id))
            drawOrder.add(id);
    }

    public void sendToBack(int id) {
        if (drawOrder.remove((Integer) id))
            drawOrder.add(0, id);
    }

    public void setSelectedGraphics(int[] ids, boolean selected) {
        for (int id : ids) {
            if (selected && graphics.containsKey(id))
                selection.add(id);
            else
                selection.remove(id);
        }
    }

    public boolean isGraphicSelected(int id) {
        return selection.contains(id);
    }

    public void clearSelection() {
        selection.clear();
    }

    /** The ids of the graphics under a screen point, topmost first, at most max of them. */
    public int[] getGraphicIDs(float x, float y, int tolerance, int max) {
        List<Integer> hits = new ArrayList<>();
        for (int i = drawOrder.size() - 1; i >= 0 && mapView != null && hits.size() < max; i--) {
            if (isUnder(graphics.get(drawOrder.get(i)).getGeometry(), x, y, tolerance))
                hits.add(drawOrder.get(i));
        }
        return toArray(hits);
    }

    private boolean isUnder(Geometry geometry, float x, float y, int tolerance) {
        if (geometry instanceof Point) {
            Point screen = mapView.toScreenPoint((Point) geometry);
            return Math.hypot(screen.getX() - x, screen.getY() - y) <= tolerance;
        }
        boolean inside = false;
        for (List<Point> path : ((MultiPath) geometry).getPaths()) {
            for (int i = 1; i < path.size(); i++) {
                Point a = mapView.toScreenPoint(path.get(i - 1));
                Point b = mapView.toScreenPoint(path.get(i));
                if (geometry instanceof Polygon) {
                    // even-odd rule: count the edges that cross the horizontal ray to the right of the point
                    if ((a.getY() > y) != (b.getY() > y)
                            && x < a.getX() + (y - a.getY()) * (b.getX() - a.getX()) / (b.getY() - a.getY()))
                        inside = !inside;
                } else if (distanceToSegment(x, y, a, b) <= tolerance) {
                    return true;
                }
            }
        }
        return inside;
    }

    private static double distanceToSegment(double x, double y, Point a, Point b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double length2 = dx * dx + dy * dy;
        double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / length2));
        return Math.hypot(x - a.getX() - t * dx, y - a.getY() - t * dy);
    }

    private static int[] toArray(List<Integer> ids) {
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ids.get(i);
        return result;
    }
}
