package com.renvinor.utils;

/**
 * View frustum as six planes in world coordinates, taken from projection * modelview. Each plane
 * is normalized, so plane distances are in world units and positive inside.
 */
public class Frustum {
    /** Box is completely outside */
    private static final int OUTSIDE = 0;
    /** Box crosses at least one plane */
    private static final int INTERSECTS = 1;
    /** Box is completely inside */
    private static final int INSIDE = 2;

    // a, b, c, d of each plane, in the order left, right, bottom, top, near, far
    private final double[][] planes = new double[6][4];

    public Frustum(float[] projection, double[] modelview) {
        double[] proj = new double[16];
        double[] clip = new double[16];
        Matrix.floatToDoubleM(proj, 0, projection, 0);
        Matrix.multiplyMM(clip, 0, proj, 0, modelview, 0);

        for (int i = 0; i < 6; i++) {
            int row = i / 2;
            double sign = (i % 2 == 0) ? 1 : -1;
            double[] plane = planes[i];
            for (int col = 0; col < 4; col++) {
                plane[col] = clip[col * 4 + 3] + sign * clip[col * 4 + row];
            }
            double length = Math.sqrt(plane[0] * plane[0] + plane[1] * plane[1] + plane[2] * plane[2]);
            for (int col = 0; col < 4; col++) {
                plane[col] /= length;
            }
        }
    }

    /**
     * Returns OUTSIDE (0), INTERSECTS or INSIDE for an axis-aligned box.
     */
    public int cuboidIntersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int result = INSIDE;
        for (double[] plane : planes) {
            // Corner farthest along the plane normal, and the one farthest against it.
            double px = plane[0] >= 0 ? maxX : minX;
            double py = plane[1] >= 0 ? maxY : minY;
            double pz = plane[2] >= 0 ? maxZ : minZ;
            if (distance(plane, px, py, pz) < 0) {
                return OUTSIDE;
            }
            double nx = plane[0] >= 0 ? minX : maxX;
            double ny = plane[1] >= 0 ? minY : maxY;
            double nz = plane[2] >= 0 ? minZ : maxZ;
            if (distance(plane, nx, ny, nz) < 0) {
                result = INTERSECTS;
            }
        }
        return result;
    }

    /**
     * Clips the segment p0-p1 (3 coordinates each) to the frustum grown by margin world units on
     * every side. The arrays are overwritten with the clipped end points. Returns false, leaving
     * the arrays partly clipped, when nothing of the segment is inside.
     */
    public boolean clipLine(double[] p0, double[] p1, double margin) {
        for (double[] plane : planes) {
            double d0 = distance(plane, p0[0], p0[1], p0[2]) + margin;
            double d1 = distance(plane, p1[0], p1[1], p1[2]) + margin;
            if (d0 < 0 && d1 < 0) {
                return false;
            }
            if (d0 < 0) {
                double t = d0 / (d0 - d1);
                for (int i = 0; i < 3; i++) {
                    p0[i] += (p1[i] - p0[i]) * t;
                }
            } else if (d1 < 0) {
                double t = d1 / (d1 - d0);
                for (int i = 0; i < 3; i++) {
                    p1[i] += (p0[i] - p1[i]) * t;
                }
            }
        }
        return true;
    }

    private static double distance(double[] plane, double x, double y, double z) {
        return plane[0] * x + plane[1] * y + plane[2] * z + plane[3];
    }
}
