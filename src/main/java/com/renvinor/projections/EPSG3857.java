/*
 * Converts between spherical Mercator meters and the internal longitude and latitude in degrees,
 * and gives the per-position matrix that scales local meters into the projection's plane.
 * Latitudes are clamped to MAX_LATITUDE before the Mercator formula is used, and all instances of
 * the class compare equal.
 */
package com.renvinor.projections;

import com.renvinor.components.Bounds;
import com.renvinor.components.MutableMapPos;

/**
 * Spherical Mercator (EPSG:3857), in meters on a sphere of the WGS84 equatorial radius. Latitudes
 * are limited to about ±85.05 degrees, where the projection's square bounds end.
 */
public class EPSG3857 extends Projection {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double HALF_SIZE = Math.PI * EARTH_RADIUS;
    /**
     * This is the latitude whose Mercator y equals HALF_SIZE, found by putting y / R = PI into the
     * inverse formula used in toInternal.
     */
    private static final double MAX_LATITUDE = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI)) - Math.PI / 2);
    private static final Bounds BOUNDS = new Bounds(-HALF_SIZE, HALF_SIZE, HALF_SIZE, -HALF_SIZE);

    @Override
    public Bounds getBounds() {
        return BOUNDS;
    }

    @Override
    public void toInternal(double x, double y, double z, MutableMapPos internal) {
        internal.x = Math.toDegrees(x / EARTH_RADIUS);
        internal.y = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        internal.z = z;
    }

    @Override
    public void fromInternal(double x, double y, double z, MutableMapPos mapPos) {
        // Clamping keeps tan finite, because at 90 degrees tan(PI / 2) would give an unbounded y.
        // For example, x = 180 gives PI * R = HALF_SIZE, the right edge.
        double latitude = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, y)));
        mapPos.x = Math.toRadians(x) * EARTH_RADIUS;
        mapPos.y = Math.log(Math.tan(Math.PI / 4 + latitude / 2)) * EARTH_RADIUS;
        mapPos.z = z;
    }

    /**
     * Mercator stretches both axes by 1 / cos(latitude).
     */
    @Override
    public double[] getInternalFrameMatrix(double x, double y, double z) {
        double latitude = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, y)));
        // At the equator this is 180 / (PI * 6378137), about 8.98e-6 degrees per meter. At 60
        // degrees, where cos is 0.5, it doubles. The clamp keeps cos away from zero.
        double degreesPerMeter = 180 / (Math.PI * EARTH_RADIUS * Math.cos(latitude));
        return new double[] {
                degreesPerMeter, 0, 0, 0,
                0, degreesPerMeter, 0, 0,
                0, 0, 1, 0,
                0, 0, 0, 1
        };
    }

    @Override
    public boolean equals(Object obj) {
        // The class has no state, so equality is by exact class, which means a subclass instance
        // is never equal to this one.
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        return getClass().hashCode();
    }
}
