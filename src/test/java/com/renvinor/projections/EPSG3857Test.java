/*
 * Checks EPSG3857's conversion from longitude and latitude to spherical Mercator metres and back
 * against known values. It also checks that the bounds are square, and that latitudes beyond them
 * are clamped to the edge.
 */
package com.renvinor.projections;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.Bounds;
import com.renvinor.components.MapPos;

import org.junit.Test;

public class EPSG3857Test {
    /**
     * π · 6378137, the x of longitude 180.
     */
    private static final double HALF_SIZE = 20037508.342789244;
    private final EPSG3857 projection = new EPSG3857();

    @Test
    public void fromWgs84AndToInternalRoundTrip() {
        double[][] lonLats = { { 0, 0 }, { -46.63, -23.55 }, { 139.69, 35.69 }, { -179.9, 84.9 } };
        for (double[] lonLat : lonLats) {
            MapPos projected = projection.fromWgs84(lonLat[0], lonLat[1]);
            // toInternal turns projected metres back into longitude and latitude in degrees, so
            // the round trip must return the input within 1e-9.
            MapPos internal = projection.toInternal(projected.x, projected.y);
            assertEquals(lonLat[0], internal.x, 1e-9);
            assertEquals(lonLat[1], internal.y, 1e-9);
        }
        // Known value: R * ln(tan(67.5 degrees)).
        assertEquals(5621521.486192, projection.fromWgs84(0, 45).y, 1e-3);
        // x is linear in longitude, so 90 degrees gives half the x of 180.
        assertEquals(HALF_SIZE / 2, projection.fromWgs84(90, 0).x, 1e-6);
    }

    @Test
    public void boundsAreTheSquareOfTheMaximumLatitude() {
        Bounds bounds = projection.getBounds();
        assertEquals(-HALF_SIZE, bounds.left, 1e-6);
        assertEquals(HALF_SIZE, bounds.right, 1e-6);
        assertEquals(HALF_SIZE, bounds.top, 1e-6);
        assertEquals(-HALF_SIZE, bounds.bottom, 1e-6);

        // At this latitude y equals the x of longitude 180, which is what makes the bounds square.
        MapPos corner = projection.fromWgs84(180, 85.0511287798066);
        assertEquals(bounds.right, corner.x, 1e-3);
        assertEquals(bounds.top, corner.y, 1e-3);
        // The poles are clamped to the bounds instead of going to infinity.
        assertEquals(bounds.top, projection.fromWgs84(0, 90).y, 1e-3);
        assertEquals(bounds.bottom, projection.fromWgs84(0, -90).y, 1e-3);
        // The inverse at the top edge returns that same latitude.
        assertEquals(85.0511287798066, projection.toInternal(0, bounds.top).y, 1e-9);
    }
}
