package com.renvinor.components;

/**
 * Vector in render coordinates that projections fill in place.
 */
public class MutableVector3D {
    public double x;
    public double y;
    public double z;

    public MutableVector3D() {
    }
}
