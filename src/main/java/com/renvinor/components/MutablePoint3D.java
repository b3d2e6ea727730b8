package com.renvinor.components;

/**
 * Point in render coordinates that projections fill in place.
 */
public class MutablePoint3D {
    public double x;
    public double y;
    public double z;

    public MutablePoint3D() {
    }
}
