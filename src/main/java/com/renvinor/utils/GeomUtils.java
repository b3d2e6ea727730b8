package com.renvinor.utils;

import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GeomUtils {

    public interface MapPosTransformation {
        MapPos transform(MapPos mapPos);
    }

    /**
     * Applies a column-major 4x4 matrix to a point, translation included (w is taken as 1).
     */
    public static Point3D transform(Point3D point, double[] m) {
        return new Point3D(
                m[0] * point.x + m[4] * point.y + m[8] * point.z + m[12],
                m[1] * point.x + m[5] * point.y + m[9] * point.z + m[13],
                m[2] * point.x + m[6] * point.y + m[10] * point.z + m[14]);
    }

    /**
     * Applies only the linear part of a column-major 4x4 matrix: a direction is not moved by
     * translation.
     */
    public static Vector3D transform(Vector3D vector, double[] m) {
        return new Vector3D(
                m[0] * vector.x + m[4] * vector.y + m[8] * vector.z,
                m[1] * vector.x + m[5] * vector.y + m[9] * vector.z,
                m[2] * vector.x + m[6] * vector.y + m[10] * vector.z);
    }

    /**
     * Point of the segment p0-p1 nearest to point.
     */
    public static Point3D nearestPointOnLine(Point3D p0, Point3D p1, Point3D point) {
        double dx = p1.x - p0.x, dy = p1.y - p0.y, dz = p1.z - p0.z;
        double lengthSq = dx * dx + dy * dy + dz * dz;
        if (lengthSq == 0) {
            return p0;
        }
        double t = ((point.x - p0.x) * dx + (point.y - p0.y) * dy + (point.z - p0.z) * dz) / lengthSq;
        t = Utils.toRange(t, 0.0, 1.0);
        return new Point3D(p0.x + dx * t, p0.y + dy * t, p0.z + dz * t);
    }

    /**
     * Convex hull in counterclockwise order, without collinear points (monotone chain). Fewer than
     * three distinct points are returned as they are, without duplicates.
     */
    public static MapPos[] calculateConvexHull(MapPos[] points) {
        MapPos[] sorted = points.clone();
        Arrays.sort(sorted, new Comparator<MapPos>() {
            @Override
            public int compare(MapPos a, MapPos b) {
                return a.x != b.x ? Double.compare(a.x, b.x) : Double.compare(a.y, b.y);
            }
        });

        MapPos[] hull = new MapPos[2 * sorted.length];
        int k = 0;
        for (int i = 0; i < sorted.length; i++) {
            if (k > 0 && hull[k - 1].x == sorted[i].x && hull[k - 1].y == sorted[i].y) {
                continue;
            }
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted[i]) <= 0) {
                k--;
            }
            hull[k++] = sorted[i];
        }
        int lowerSize = k;
        for (int i = sorted.length - 2; i >= 0; i--) {
            while (k > lowerSize && cross(hull[k - 2], hull[k - 1], sorted[i]) <= 0) {
                k--;
            }
            hull[k++] = sorted[i];
        }
        // The upper chain ends at the first point again.
        if (k > 1) {
            k--;
        }
        return Arrays.copyOf(hull, k);
    }

    /**
     * Transforms a closed polygon. Each edge is first split into pieces no longer than
     * maxSegmentLength, so a non-linear transformation bends the edges instead of only moving the
     * corners. Consecutive output points closer than tolerance are merged.
     */
    public static MapPos[] transformConvexHull(MapPos[] hull, MapPosTransformation transformation, double maxSegmentLength, double tolerance) {
        List<MapPos> result = new ArrayList<MapPos>();
        for (int i = 0; i < hull.length; i++) {
            MapPos p0 = hull[i];
            MapPos p1 = hull[(i + 1) % hull.length];
            double length = Math.sqrt((p1.x - p0.x) * (p1.x - p0.x) + (p1.y - p0.y) * (p1.y - p0.y));
            int count = Math.max(1, (int) Math.ceil(length / maxSegmentLength));
            for (int j = 0; j < count; j++) {
                double t = (double) j / count;
                MapPos p = transformation.transform(new MapPos(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t, p0.z + (p1.z - p0.z) * t));
                if (!result.isEmpty()) {
                    MapPos prev = result.get(result.size() - 1);
                    if (Math.abs(prev.x - p.x) < tolerance && Math.abs(prev.y - p.y) < tolerance) {
                        continue;
                    }
                }
                result.add(p);
            }
        }
        return result.toArray(new MapPos[result.size()]);
    }

    /**
     * True when two simple polygons overlap or touch: an edge of one crosses an edge of the
     * other, or one lies inside the other.
     */
    public static boolean polygonsIntersect(MapPos[] polygon1, MapPos[] polygon2) {
        if (polygon1.length == 0 || polygon2.length == 0) {
            return false;
        }
        for (int i = 0; i < polygon1.length; i++) {
            MapPos a0 = polygon1[i];
            MapPos a1 = polygon1[(i + 1) % polygon1.length];
            for (int j = 0; j < polygon2.length; j++) {
                if (segmentsIntersect(a0, a1, polygon2[j], polygon2[(j + 1) % polygon2.length])) {
                    return true;
                }
            }
        }
        return containsPoint(polygon1, polygon2[0]) || containsPoint(polygon2, polygon1[0]);
    }

    private static double cross(MapPos o, MapPos a, MapPos b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    private static boolean segmentsIntersect(MapPos a0, MapPos a1, MapPos b0, MapPos b1) {
        double d1 = cross(b0, b1, a0);
        double d2 = cross(b0, b1, a1);
        double d3 = cross(a0, a1, b0);
        double d4 = cross(a0, a1, b1);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && onSegment(b0, b1, a0)) || (d2 == 0 && onSegment(b0, b1, a1))
                || (d3 == 0 && onSegment(a0, a1, b0)) || (d4 == 0 && onSegment(a0, a1, b1));
    }

    private static boolean onSegment(MapPos s0, MapPos s1, MapPos p) {
        return Math.min(s0.x, s1.x) <= p.x && p.x <= Math.max(s0.x, s1.x)
                && Math.min(s0.y, s1.y) <= p.y && p.y <= Math.max(s0.y, s1.y);
    }

    /**
     * Even-odd rule.
     */
    private static boolean containsPoint(MapPos[] polygon, MapPos p) {
        boolean inside = false;
        for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++) {
            MapPos a = polygon[i];
            MapPos b = polygon[j];
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
