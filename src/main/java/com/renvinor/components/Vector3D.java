/*
 * Immutable render-space vector compared by value, with length, normalization, cross product and
 * dot product. Every operation returns a new instance. A vector can be built from components, as
 * the difference of two Point3D values, or copied from a MutableVector3D.
 */
package com.renvinor.components;

/**
 * Immutable vector in render (3D world) coordinates.
 */
public class Vector3D {
    public final double x;
    public final double y;
    public final double z;

    public Vector3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Vector from one point to another (to - from).
     */
    public Vector3D(Point3D from, Point3D to) {
        // Example: going from (1, 2, 3) to (4, 6, 3) gives (3, 4, 0), whose length is 5.
        this(to.x - from.x, to.y - from.y, to.z - from.z);
    }

    public Vector3D(Vector3D vector) {
        this(vector.x, vector.y, vector.z);
    }

    public Vector3D(MutableVector3D vector) {
        this(vector.x, vector.y, vector.z);
    }

    public double getLength() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * A zero vector gives NaN components.
     */
    public Vector3D getNormalized() {
        double length = getLength();
        // Divides each component by the Euclidean length, so (3, 4, 0) becomes (0.6, 0.8, 0), of
        // length 1.
        return new Vector3D(x / length, y / length, z / length);
    }

    public static Vector3D crossProduct(Vector3D v1, Vector3D v2) {
        // Right-handed cross product: (1, 0, 0) × (0, 1, 0) gives (0, 0, 1). Parallel inputs give
        // the zero vector.
        return new Vector3D(v1.y * v2.z - v1.z * v2.y, v1.z * v2.x - v1.x * v2.z, v1.x * v2.y - v1.y * v2.x);
    }

    public static double dotProduct(Vector3D v1, Vector3D v2) {
        return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Vector3D other = (Vector3D) obj;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(x);
        bits = bits * 31 + Double.doubleToLongBits(y);
        bits = bits * 31 + Double.doubleToLongBits(z);
        return (int) (bits ^ (bits >>> 32));
    }
}
