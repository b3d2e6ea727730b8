/*
 * Mutable x, y, z holder whose coordinates callers overwrite in place through setCoords rather
 * than building a new position.
 */
package com.renvinor.components;

/**
 * Map position that projections fill in place.
 */
public class MutableMapPos {
    public double x;
    public double y;
    public double z;

    public MutableMapPos() {
    }

    /**
     * Leaves z as it was, so a z set by an earlier three-argument call is kept.
     */
    public void setCoords(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setCoords(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
