package com.renvinor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.MapPos;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PolygonTriangulationTest {

    private static List<MapPos> ring(double... xy) {
        List<MapPos> ring = new ArrayList<MapPos>();
        for (int i = 0; i < xy.length; i += 2) {
            ring.add(new MapPos(xy[i], xy[i + 1]));
        }
        return ring;
    }

    /**
     * Asserts that every triangle is counterclockwise and that the areas add up to the expected
     * area: overlapping or missing triangles would change the sum.
     */
    private static void assertCovers(List<MapPos> triangles, double expectedArea) {
        assertEquals(0, triangles.size() % 3);
        double sum = 0;
        for (int i = 0; i < triangles.size(); i += 3) {
            MapPos a = triangles.get(i);
            MapPos b = triangles.get(i + 1);
            MapPos c = triangles.get(i + 2);
            double area = ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) / 2;
            assertTrue("triangle " + i / 3 + " is not counterclockwise", area > 0);
            sum += area;
        }
        assertEquals(expectedArea, sum, 1e-9);
    }

    @Test
    public void squareWithHoleCoversOuterAreaMinusHoleArea() {
        List<MapPos> outer = ring(0, 0, 10, 0, 10, 10, 0, 10);
        List<MapPos> hole = ring(3, 3, 6, 3, 6, 6, 3, 6);
        assertCovers(PolygonTriangulation.triangulate(outer, Collections.singletonList(hole)), 100 - 9);
    }

    @Test
    public void concaveClockwiseOuterWithTwoHolesAndClosingPoint() {
        // An L shape (area 64 - 16 = 48) given clockwise and closed by repeating its first point,
        // with a triangular and a square hole.
        List<MapPos> outer = ring(0, 0, 0, 8, 4, 8, 4, 4, 8, 4, 8, 0, 0, 0);
        List<MapPos> triangleHole = ring(1, 1, 3, 1, 1, 3);
        List<MapPos> squareHole = ring(5, 1, 7, 1, 7, 3, 5, 3);
        List<List<MapPos>> holes = Arrays.asList(squareHole, triangleHole);
        assertCovers(PolygonTriangulation.triangulate(outer, holes), 48 - 2 - 4);
    }
}
