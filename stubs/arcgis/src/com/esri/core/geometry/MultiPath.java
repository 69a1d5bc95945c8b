// Stand-in for ArcGIS Runtime for Android 10.2 (no registry here serves it): the paths of a polyline or polygon, each a list of vertices.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
    final List<List<Point>> paths = new ArrayList<>();

    public void startPath(Point point) {
        paths.add(new ArrayList<Point>());
        lineTo(point);
    }

    public void lineTo(Point point) {
        paths.get(paths.size() - 1).add(point);
    }

    public int getPointCount() {
        int count = 0;
        for (List<Point> path : paths)
            count += path.size();
        return count;
    }

    public Point getPoint(int index) {
        for (List<Point> path : paths) {
            if (index < path.size())
                return path.get(index);
            index -= path.size();
        }
        throw new IndexOutOfBoundsException();
    }

    public List<List<Point>> getPaths() {
        return paths;
    }
}
