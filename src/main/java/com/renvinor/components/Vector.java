package com.renvinor.components;

/**
 * Immutable 3D vector of the older API; use {@link Vector3D} instead.
 */
@Deprecated
public class Vector {
    public final double x;
    public final double y;
    public final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getLength3D() {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
