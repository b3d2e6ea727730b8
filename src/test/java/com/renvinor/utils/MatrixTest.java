/*
 * Checks Matrix arithmetic against hand-computed values. It covers a 4x4 product and a
 * matrix-vector product, rotation composed with translation and applied through GeomUtils, and
 * inversion of a composed transform. It also tests project and unProject through a look-at view
 * and a frustum. Matrices are written row by row in the source and transposed by columnMajor, so
 * each literal reads as it would on paper.
 */
package com.renvinor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;

import org.junit.Test;

import java.util.Arrays;

public class MatrixTest {

    private static double[] columnMajor(double... rowMajor) {
        double[] m = new double[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Element (row, col) goes to index col * 4 + row. For example, row 0, col 1 of the
                // input (index 1) lands at index 4.
                m[col * 4 + row] = rowMajor[row * 4 + col];
            }
        }
        return m;
    }

    @Test
    public void multiplyMMAndMVGiveKnownProducts() {
        double[] a = columnMajor(
                1, 2, 3, 4,
                5, 6, 7, 8,
                9, 10, 11, 12,
                13, 14, 15, 16);
        double[] b = columnMajor(
                2, 0, 0, 1,
                0, 1, 0, 0,
                1, 0, 3, 0,
                0, 0, 0, 1);
        double[] product = new double[16];
        // Row 1 of the product is (5,6,7,8) times b's column 0 (2,0,1,0) = 10 + 7 = 17, and times
        // column 3 (1,0,0,1) = 5 + 8 = 13.
        Matrix.multiplyMM(product, 0, a, 0, b, 0);
        assertArrayEquals(columnMajor(
                5, 2, 9, 5,
                17, 6, 21, 13,
                29, 10, 33, 21,
                41, 14, 45, 29), product, 0);

        double[] v = { 1, 0, 0, 0, 0, 0, 1, 1 };
        // The vector (0,0,1,1) at offset 4 picks out the sum of a's third and fourth columns:
        // (3+4, 7+8, 11+12, 15+16) = (7,15,23,31). The result goes to offset 0, so input and
        // output share one array without overlapping.
        Matrix.multiplyMV(v, 0, a, 0, v, 4);
        assertArrayEquals(new double[] { 7, 15, 23, 31 }, Arrays.copyOf(v, 4), 0);
    }

    @Test
    public void rotationTurnsCounterclockwiseAndTransformsKeepTranslationForPointsOnly() {
        double[] rotation = new double[16];
        Matrix.setRotationM(rotation, 0, 0, 2, 90);
        double[] translation = new double[16];
        Matrix.setTranslateM(translation, 10, 0, 0);
        double[] m = new double[16];
        // translation × rotation applies the rotation first. Ninety degrees about z turns (1,0,0)
        // into (0,1,0), and the point then moves by +10 in x, giving (10,1). The vector stays
        // (0,1) because it gets no translation.
        Matrix.multiplyMM(m, 0, translation, 0, rotation, 0);

        Point3D p = GeomUtils.transform(new Point3D(1, 0, 0), m);
        assertEquals(10, p.x, 1e-12);
        assertEquals(1, p.y, 1e-12);
        Vector3D v = GeomUtils.transform(new Vector3D(1, 0, 0), m);
        assertEquals(0, v.x, 1e-12);
        assertEquals(1, v.y, 1e-12);
    }

    @Test
    public void invertMGivesTheInverse() {
        double[] rotation = new double[16];
        Matrix.setRotationM(rotation, 1, 2, 3, 37);
        double[] scale = new double[16];
        Matrix.setScaleM(scale, 2, 0.5, 4);
        double[] translation = new double[16];
        Matrix.setTranslateM(translation, 3, -7, 11);
        double[] rs = new double[16];
        Matrix.multiplyMM(rs, 0, rotation, 0, scale, 0);
        double[] m = new double[16];
        Matrix.multiplyMM(m, 0, translation, 0, rs, 0);

        double[] inverse = new double[16];
        // m = T·R·S with nonzero scales, so it is invertible and invertM reports true. m·inverse
        // must then come back within 1e-12 of the identity.
        assertTrue(Matrix.invertM(inverse, 0, m, 0));
        double[] identity = new double[16];
        Matrix.multiplyMM(identity, 0, m, 0, inverse, 0);
        double[] expected = new double[16];
        Matrix.setIdentityM(expected, 0);
        assertArrayEquals(expected, identity, 1e-12);
    }

    @Test
    public void projectAndUnProjectMapTheFrustumToTheViewport() {
        double[] view = new double[16];
        Matrix.setLookAtM(view, 0, 0, 10, 0, 0, 0, 0, 1, 0);
        float[] projection = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0 };
        Matrix.frustumReinitializeM(projection, -1, 1, -1, 1, 1, 100);
        int[] viewport = { 0, 0, 200, 100 };

        double[] win = new double[3];
        // The eye sits at (0,0,10) looking at the origin, so the origin lies on the view axis and
        // lands at the viewport centre (100,50).
        Matrix.project(0, 0, 0, view, 0, projection, 0, viewport, 0, win, 0);
        assertArrayEquals(new double[] { 100, 50 }, Arrays.copyOf(win, 2), 1e-9);
        // A point at the frustum's right edge 10 units ahead projects to the viewport's right edge.
        Matrix.project(10, 0, 0, view, 0, projection, 0, viewport, 0, win, 0);
        assertEquals(200, win[0], 1e-9);

        double[] near = new double[3];
        double[] far = new double[3];
        // Window (150,75) normalizes to (0.5,0.5). Depth 0 unprojects onto the near plane 1 unit
        // from the eye, giving (0.5, 0.5, 10-1). Depth 1 unprojects onto the far plane 100 units
        // away, where the same ratios scale to (50, 50, 10-100).
        Matrix.unProject(150, 75, 0, view, 0, projection, 0, viewport, near, 0);
        Matrix.unProject(150, 75, 1, view, 0, projection, 0, viewport, far, 0);
        // The projection matrix is float, hence the tolerances.
        assertArrayEquals(new double[] { 0.5, 0.5, 9 }, near, 1e-6);
        assertArrayEquals(new double[] { 50, 50, -90 }, far, 1e-3);
    }
}
