package com.renvinor.components;

/**
 * Immutable axis-aligned rectangle. An envelope built from no points has min values of +infinity
 * and max values of -infinity, so it intersects nothing.
 */
public class Envelope {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    /**
     * Note the argument order: both x bounds first, then both y bounds.
     */
    public Envelope(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * A single point.
     */
    public Envelope(double x, double y) {
        this(x, x, y, y);
    }

    public Envelope(MutableEnvelope envelope) {
        this(envelope.minX, envelope.maxX, envelope.minY, envelope.maxY);
    }

    /**
     * Bounding box of the given points.
     */
    public Envelope(MapPos[] points) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (MapPos p : points) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        Envelope other = (Envelope) obj;
        return minX == other.minX && maxX == other.maxX && minY == other.minY && maxY == other.maxY;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(minX);
        bits = bits * 31 + Double.doubleToLongBits(maxX);
        bits = bits * 31 + Double.doubleToLongBits(minY);
        bits = bits * 31 + Double.doubleToLongBits(maxY);
        return (int) (bits ^ (bits >>> 32));
    }
}
