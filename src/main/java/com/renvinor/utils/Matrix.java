/*
 * Static helpers for 4x4 matrices kept as 16 consecutive elements in float or double arrays,
 * either at a given offset or at index 0. project and unProject combine the others: they widen the
 * float projection matrix to double and chain it with the modelview through multiplyMV, or
 * multiplyMM and invertM, then convert between normalized device coordinates and the viewport
 * rectangle. The builders setLookAtM, setRotationM, setScaleM, setTranslateM and
 * frustumReinitializeM take no offset and always write starting at index 0. The caller owns every
 * array; only project and unProject allocate, and only small temporaries on each call.
 */
package com.renvinor.utils;

/**
 * 4x4 matrix and vector operations on arrays in column-major order: element (row, col) is at
 * index col * 4 + row.
 */
public class Matrix {

    public static void copyM(float[] dst, int dstOffset, float[] src, int srcOffset) {
        // System.arraycopy copies overlapping ranges as if through a temporary buffer, so src and
        // dst may be the same array.
        System.arraycopy(src, srcOffset, dst, dstOffset, 16);
    }

    public static void copyM(double[] dst, int dstOffset, double[] src, int srcOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, 16);
    }

    public static void doubleToFloatM(float[] dst, int dstOffset, double[] src, int srcOffset) {
        for (int i = 0; i < 16; i++) {
            // Each element is narrowed to float, so precision is lost and magnitudes beyond the
            // float range become infinite.
            dst[dstOffset + i] = (float) src[srcOffset + i];
        }
    }

    public static void floatToDoubleM(double[] dst, int dstOffset, float[] src, int srcOffset) {
        for (int i = 0; i < 16; i++) {
            dst[dstOffset + i] = src[srcOffset + i];
        }
    }

    public static void setIdentityM(double[] m, int offset) {
        for (int i = 0; i < 16; i++) {
            // Diagonal elements sit at row * 4 + row = 5 * row, so indices 0, 5, 10 and 15 are
            // exactly the multiples of 5 below 16.
            m[offset + i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    /**
     * Writes only the cells of a perspective frustum that depend on the arguments. The caller
     * keeps the constant cells: 0 everywhere else and -1 at index 11.
     */
    public static void frustumReinitializeM(float[] m, double left, double right, double bottom, double top, double near, double far) {
        // Example: left = -1, right = 1 and near = 1 give m[0] = 2 / 2 = 1; near = 1 and far = 3
        // give m[10] = -4 / 2 = -2 and m[14] = -6 / 2 = -3.
        m[0] = (float) (2 * near / (right - left));
        m[5] = (float) (2 * near / (top - bottom));
        m[8] = (float) ((right + left) / (right - left));
        m[9] = (float) ((top + bottom) / (top - bottom));
        m[10] = (float) (-(far + near) / (far - near));
        m[14] = (float) (-2 * far * near / (far - near));
    }

    /**
     * Orthographic projection whose left edge is x = 0.
     */
    public static void orthoM(float[] m, int offset, float right, float bottom, float top, float near, float far) {
        for (int i = 0; i < 16; i++) {
            m[offset + i] = 0;
        }
        // With left fixed at 0, the general x translation -(right + left) / (right - left) reduces
        // to -1. Example: right = 800 maps x = 0 to -1 and x = 800 to 2 / 800 * 800 - 1 = 1.
        m[offset] = 2 / right;
        m[offset + 5] = 2 / (top - bottom);
        m[offset + 10] = -2 / (far - near);
        m[offset + 12] = -1;
        m[offset + 13] = -(top + bottom) / (top - bottom);
        m[offset + 14] = -(far + near) / (far - near);
        m[offset + 15] = 1;
    }

    /**
     * result = lhs * rhs. The result must not share storage with lhs.
     */
    public static void multiplyMM(double[] result, int resultOffset, double[] lhs, int lhsOffset, double[] rhs, int rhsOffset) {
        // Each rhs column is read into r0..r3 before that result column is written, so result may
        // share storage with rhs. lhs is read again for every column, which is why it must not
        // overlap result.
        for (int col = 0; col < 4; col++) {
            double r0 = rhs[rhsOffset + col * 4];
            double r1 = rhs[rhsOffset + col * 4 + 1];
            double r2 = rhs[rhsOffset + col * 4 + 2];
            double r3 = rhs[rhsOffset + col * 4 + 3];
            for (int row = 0; row < 4; row++) {
                // Row row of lhs lies at offsets row, 4 + row, 8 + row and 12 + row, because the
                // layout is column-major.
                result[resultOffset + col * 4 + row] = lhs[lhsOffset + row] * r0 + lhs[lhsOffset + 4 + row] * r1
                        + lhs[lhsOffset + 8 + row] * r2 + lhs[lhsOffset + 12 + row] * r3;
            }
        }
    }

    /**
     * result = lhs * rhs. The result must not share storage with lhs.
     */
    public static void multiplyMM(float[] result, int resultOffset, float[] lhs, int lhsOffset, float[] rhs, int rhsOffset) {
        // Same as the double version but with float arithmetic, so the rounding differs.
        for (int col = 0; col < 4; col++) {
            float r0 = rhs[rhsOffset + col * 4];
            float r1 = rhs[rhsOffset + col * 4 + 1];
            float r2 = rhs[rhsOffset + col * 4 + 2];
            float r3 = rhs[rhsOffset + col * 4 + 3];
            for (int row = 0; row < 4; row++) {
                result[resultOffset + col * 4 + row] = lhs[lhsOffset + row] * r0 + lhs[lhsOffset + 4 + row] * r1
                        + lhs[lhsOffset + 8 + row] * r2 + lhs[lhsOffset + 12 + row] * r3;
            }
        }
    }

    /**
     * result = m * v for a 4-component v. result and v may be the same array.
     */
    public static void multiplyMV(double[] result, int resultOffset, double[] m, int mOffset, double[] v, int vOffset) {
        // The four components are cached before any write, which is what allows result and v to be
        // the same array.
        double x = v[vOffset], y = v[vOffset + 1], z = v[vOffset + 2], w = v[vOffset + 3];
        for (int row = 0; row < 4; row++) {
            result[resultOffset + row] = m[mOffset + row] * x + m[mOffset + 4 + row] * y + m[mOffset + 8 + row] * z + m[mOffset + 12 + row] * w;
        }
    }

    /**
     * result = m * v for a 4-component v. result and v may be the same array.
     */
    public static void multiplyMV(float[] result, int resultOffset, float[] m, int mOffset, float[] v, int vOffset) {
        float x = v[vOffset], y = v[vOffset + 1], z = v[vOffset + 2], w = v[vOffset + 3];
        for (int row = 0; row < 4; row++) {
            result[resultOffset + row] = m[mOffset + row] * x + m[mOffset + 4 + row] * y + m[mOffset + 8 + row] * z + m[mOffset + 12 + row] * w;
        }
    }

    /**
     * Returns false, leaving inv unchanged, when m is singular.
     */
    public static boolean invertM(double[] inv, int invOffset, double[] m, int mOffset) {
        // All 16 inputs are read into locals before inv is written, so inv may be the same array
        // as m.
        double m0 = m[mOffset], m1 = m[mOffset + 1], m2 = m[mOffset + 2], m3 = m[mOffset + 3];
        double m4 = m[mOffset + 4], m5 = m[mOffset + 5], m6 = m[mOffset + 6], m7 = m[mOffset + 7];
        double m8 = m[mOffset + 8], m9 = m[mOffset + 9], m10 = m[mOffset + 10], m11 = m[mOffset + 11];
        double m12 = m[mOffset + 12], m13 = m[mOffset + 13], m14 = m[mOffset + 14], m15 = m[mOffset + 15];

        // Cofactors, transposed (the adjugate).
        double a0 = m5 * m10 * m15 - m5 * m11 * m14 - m9 * m6 * m15 + m9 * m7 * m14 + m13 * m6 * m11 - m13 * m7 * m10;
        double a4 = -m4 * m10 * m15 + m4 * m11 * m14 + m8 * m6 * m15 - m8 * m7 * m14 - m12 * m6 * m11 + m12 * m7 * m10;
        double a8 = m4 * m9 * m15 - m4 * m11 * m13 - m8 * m5 * m15 + m8 * m7 * m13 + m12 * m5 * m11 - m12 * m7 * m9;
        double a12 = -m4 * m9 * m14 + m4 * m10 * m13 + m8 * m5 * m14 - m8 * m6 * m13 - m12 * m5 * m10 + m12 * m6 * m9;
        double a1 = -m1 * m10 * m15 + m1 * m11 * m14 + m9 * m2 * m15 - m9 * m3 * m14 - m13 * m2 * m11 + m13 * m3 * m10;
        double a5 = m0 * m10 * m15 - m0 * m11 * m14 - m8 * m2 * m15 + m8 * m3 * m14 + m12 * m2 * m11 - m12 * m3 * m10;
        double a9 = -m0 * m9 * m15 + m0 * m11 * m13 + m8 * m1 * m15 - m8 * m3 * m13 - m12 * m1 * m11 + m12 * m3 * m9;
        double a13 = m0 * m9 * m14 - m0 * m10 * m13 - m8 * m1 * m14 + m8 * m2 * m13 + m12 * m1 * m10 - m12 * m2 * m9;
        double a2 = m1 * m6 * m15 - m1 * m7 * m14 - m5 * m2 * m15 + m5 * m3 * m14 + m13 * m2 * m7 - m13 * m3 * m6;
        double a6 = -m0 * m6 * m15 + m0 * m7 * m14 + m4 * m2 * m15 - m4 * m3 * m14 - m12 * m2 * m7 + m12 * m3 * m6;
        double a10 = m0 * m5 * m15 - m0 * m7 * m13 - m4 * m1 * m15 + m4 * m3 * m13 + m12 * m1 * m7 - m12 * m3 * m5;
        double a14 = -m0 * m5 * m14 + m0 * m6 * m13 + m4 * m1 * m14 - m4 * m2 * m13 - m12 * m1 * m6 + m12 * m2 * m5;
        double a3 = -m1 * m6 * m11 + m1 * m7 * m10 + m5 * m2 * m11 - m5 * m3 * m10 - m9 * m2 * m7 + m9 * m3 * m6;
        double a7 = m0 * m6 * m11 - m0 * m7 * m10 - m4 * m2 * m11 + m4 * m3 * m10 + m8 * m2 * m7 - m8 * m3 * m6;
        double a11 = -m0 * m5 * m11 + m0 * m7 * m9 + m4 * m1 * m11 - m4 * m3 * m9 - m8 * m1 * m7 + m8 * m3 * m5;
        double a15 = m0 * m5 * m10 - m0 * m6 * m9 - m4 * m1 * m10 + m4 * m2 * m9 + m8 * m1 * m6 - m8 * m2 * m5;

        // The determinant is expanded along the first column, reusing the cofactors already
        // computed. Only an exact zero counts as singular; a nearly singular matrix produces very
        // large entries.
        double det = m0 * a0 + m1 * a4 + m2 * a8 + m3 * a12;
        if (det == 0) {
            return false;
        }
        // One reciprocal is taken so that the 16 scalings are multiplications instead of
        // divisions.
        double invDet = 1 / det;
        inv[invOffset] = a0 * invDet;
        inv[invOffset + 1] = a1 * invDet;
        inv[invOffset + 2] = a2 * invDet;
        inv[invOffset + 3] = a3 * invDet;
        inv[invOffset + 4] = a4 * invDet;
        inv[invOffset + 5] = a5 * invDet;
        inv[invOffset + 6] = a6 * invDet;
        inv[invOffset + 7] = a7 * invDet;
        inv[invOffset + 8] = a8 * invDet;
        inv[invOffset + 9] = a9 * invDet;
        inv[invOffset + 10] = a10 * invDet;
        inv[invOffset + 11] = a11 * invDet;
        inv[invOffset + 12] = a12 * invDet;
        inv[invOffset + 13] = a13 * invDet;
        inv[invOffset + 14] = a14 * invDet;
        inv[invOffset + 15] = a15 * invDet;
        return true;
    }

    /**
     * Maps object coordinates to window coordinates: x and y in pixels from the viewport's
     * lower-left corner, z in 0 (near plane) .. 1 (far plane). Returns false when the point
     * projects to infinity.
     */
    public static boolean project(double objX, double objY, double objZ, double[] modelview, int modelviewOffset,
            float[] projection, int projectionOffset, int[] viewport, int viewportOffset, double[] win, int winOffset) {
        // These temporaries are allocated on every call.
        double[] eye = new double[4];
        double[] clip = new double[4];
        double[] proj = new double[16];
        floatToDoubleM(proj, 0, projection, projectionOffset);
        // The point gets w = 1 and goes through modelview first, then projection, in two separate
        // steps rather than through one combined matrix.
        multiplyMV(eye, 0, modelview, modelviewOffset, new double[] { objX, objY, objZ, 1 }, 0);
        multiplyMV(clip, 0, proj, 0, eye, 0);
        if (clip[3] == 0) {
            return false;
        }
        // Dividing by w gives normalized device coordinates in -1..1, which are then mapped onto
        // the viewport. Example: viewport (0, 0, 800, 600) and NDC x = 0 give 0 + 1 * 800 * 0.5 =
        // 400.
        double invW = 1 / clip[3];
        win[winOffset] = viewport[viewportOffset] + (1 + clip[0] * invW) * viewport[viewportOffset + 2] * 0.5;
        win[winOffset + 1] = viewport[viewportOffset + 1] + (1 + clip[1] * invW) * viewport[viewportOffset + 3] * 0.5;
        // Depth goes from -1..1 to 0..1; the viewport array carries no depth range.
        win[winOffset + 2] = (1 + clip[2] * invW) * 0.5;
        return true;
    }

    /**
     * Inverse of {@link #project}: maps window coordinates (window z 0 is the near plane, 1 the far
     * plane) back to object coordinates. Returns false when the matrices are singular.
     */
    public static boolean unProject(double winX, double winY, double winZ, double[] modelview, int modelviewOffset,
            float[] projection, int projectionOffset, int[] viewport, double[] obj, int objOffset) {
        double[] proj = new double[16];
        double[] mvp = new double[16];
        double[] inv = new double[16];
        floatToDoubleM(proj, 0, projection, projectionOffset);
        // mvp = projection * modelview maps object coordinates to clip space, so its inverse maps
        // back to object coordinates.
        multiplyMM(mvp, 0, proj, 0, modelview, modelviewOffset);
        if (!invertM(inv, 0, mvp, 0)) {
            return false;
        }
        // Unlike project, this reads viewport from index 0. Example: winX = 400 with viewport x 0
        // and width 800 gives 2 * 400 / 800 - 1 = 0.
        double[] ndc = {
                2 * (winX - viewport[0]) / viewport[2] - 1,
                2 * (winY - viewport[1]) / viewport[3] - 1,
                2 * winZ - 1,
                1 };
        double[] result = new double[4];
        multiplyMV(result, 0, inv, 0, ndc, 0);
        // A zero w after the inverse transform means the point lies at infinity and has no finite
        // object position.
        if (result[3] == 0) {
            return false;
        }
        obj[objOffset] = result[0] / result[3];
        obj[objOffset + 1] = result[1] / result[3];
        obj[objOffset + 2] = result[2] / result[3];
        return true;
    }

    /**
     * View matrix of a camera at eye looking at center, with up giving the screen's upward
     * direction.
     */
    public static void setLookAtM(double[] m, double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
            double upX, double upY, double upZ) {
        // This is the unit forward vector. If eye equals center its length is 0, and the division
        // fills the matrix with NaN.
        double fx = centerX - eyeX, fy = centerY - eyeY, fz = centerZ - eyeZ;
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= fl;
        fy /= fl;
        fz /= fl;

        // side = forward x up
        double sx = fy * upZ - fz * upY, sy = fz * upX - fx * upZ, sz = fx * upY - fy * upX;
        // If up is parallel to forward, the side vector has length 0 and the result is NaN.
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        sx /= sl;
        sy /= sl;
        sz /= sl;

        // recomputed up = side x forward
        double ux = sy * fz - sz * fy, uy = sz * fx - sx * fz, uz = sx * fy - sy * fx;

        // side, up and -forward form the first three rows. Column-major storage therefore writes
        // them down the columns, for example m[0], m[4] and m[8] for side, so the camera looks
        // along -z.
        m[0] = sx;
        m[1] = ux;
        m[2] = -fx;
        m[3] = 0;
        m[4] = sy;
        m[5] = uy;
        m[6] = -fy;
        m[7] = 0;
        m[8] = sz;
        m[9] = uz;
        m[10] = -fz;
        m[11] = 0;
        // The translation is -R * eye. The third entry has a plus sign because the third row of R
        // is -forward.
        m[12] = -(sx * eyeX + sy * eyeY + sz * eyeZ);
        m[13] = -(ux * eyeX + uy * eyeY + uz * eyeZ);
        m[14] = fx * eyeX + fy * eyeY + fz * eyeZ;
        m[15] = 1;
    }

    /**
     * Rotation by angleDeg degrees around the axis (x, y, z), counterclockwise when looking from
     * the tip of the axis towards the origin. The axis is normalized here.
     */
    public static void setRotationM(double[] m, double x, double y, double z, double angleDeg) {
        // A zero-length axis makes all three components NaN.
        double length = Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        double angle = Math.toRadians(angleDeg);
        double s = Math.sin(angle);
        double c = Math.cos(angle);
        double nc = 1 - c;

        // Example: axis (0, 0, 1) at 90 degrees gives c = 0 and s = 1, so m[0] = 0 and m[1] = 1,
        // and the x axis maps to (0, 1, 0).
        m[0] = x * x * nc + c;
        m[1] = x * y * nc + z * s;
        m[2] = x * z * nc - y * s;
        m[3] = 0;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[7] = 0;
        m[8] = x * z * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
        m[11] = 0;
        m[12] = 0;
        m[13] = 0;
        m[14] = 0;
        m[15] = 1;
    }

    public static void setScaleM(double[] m, double x, double y, double z) {
        // The matrix is written at index 0 only, because the method takes no offset.
        setIdentityM(m, 0);
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    public static void setTranslateM(double[] m, double x, double y, double z) {
        setIdentityM(m, 0);
        // The translation occupies the last column, at indices 12 to 14 in column-major order.
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }
}
