/*
 * Immutable render-space point compared by value. The no-argument constructor gives the origin,
 * and a copy can be frozen from a MutablePoint3D.
 */
package com.renvinor.components;

/**
 * Immutable point in render (3D world) coordinates.
 */
public class Point3D {
    public final double x;
    public final double y;
    public final double z;

    public Point3D() {
        this(0, 0, 0);
    }

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point3D(Point3D point) {
        this(point.x, point.y, point.z);
    }

    public Point3D(MutablePoint3D point) {
        this(point.x, point.y, point.z);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Point3D other = (Point3D) obj;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        // Uses the same mixing as MapPos, so a Point3D and a MapPos with equal x, y and z hash
        // alike even though they never compare equal.
        long bits = Double.doubleToLongBits(x);
        bits = bits * 31 + Double.doubleToLongBits(y);
        bits = bits * 31 + Double.doubleToLongBits(z);
        return (int) (bits ^ (bits >>> 32));
    }
}
