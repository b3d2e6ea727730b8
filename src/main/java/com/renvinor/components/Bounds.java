package com.renvinor.components;

/**
 * Rectangle in base projection units. The y axis points up, so top is greater than bottom.
 */
public class Bounds {
    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    public Bounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return top - bottom;
    }
}
