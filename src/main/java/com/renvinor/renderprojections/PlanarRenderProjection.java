package com.renvinor.renderprojections;

import com.renvinor.components.Bounds;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutablePoint3D;
import com.renvinor.components.MutableVector3D;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Matrix;

import java.util.List;

/**
 * Planar (flat surface) rendering projection.
 * Base projection is transformed to cartesian X/Y coordinates.
 * Z coordinate is preserved (scaled by a Z scale factor derived from planet radius).
 * Note that there can be artefacts on large scale Z changes, as there is no vertical curvature.
 */
public class PlanarRenderProjection extends RenderProjection {
    private final static Vector3D upNormal = new Vector3D(0, 0, 1);
    private final static double[] identityMatrix = {
        1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1
    };

    private final Projection baseProjection;
    private final double radius;
    private final double scale;
    private final double centerX;
    private final double centerY;
    private final double scaleX;
    private final double scaleY;
    private final double scaleZ;

    /**
     * Constructs a new PlanarRenderProjection instance with given base projection, planet radius and visual scale.
     * Scale factor for Z coordinate is calculated from planet radius.
     * @param baseProjection base projection to use for transformation of the map content
     * @param planetRadius radius of planet
     * @param scale visual scale of rendered map
     */
    public PlanarRenderProjection(Projection baseProjection, double planetRadius, double scale) {
        this.baseProjection = baseProjection;

        this.radius = planetRadius;
        this.scale = scale;

        Bounds baseBounds = baseProjection.getBounds();
        // The shorter side of the base bounds spans 2 * scale render units and the longer side
        // extends past it. With bounds 360 by 180 and scale 1, scaleX is 2/180, so Y covers -1..1
        // and X covers -2..2.
        this.scaleX = scale * 2 / Math.min(baseBounds.getWidth(), baseBounds.getHeight());
        this.scaleY = scaleX;
        // The full planet circumference maps to 2 * scale units. With radius 1000 and scale 1, one
        // unit of altitude becomes about 0.00032 render units.
        this.scaleZ = scale * 2 / (planetRadius * 2 * Math.PI);
        // The centre of the base bounds becomes the render origin, so project maps it to (0, 0).
        this.centerX = baseBounds.left + baseBounds.getWidth() / 2;
        this.centerY = baseBounds.bottom + baseBounds.getHeight() / 2;
    }

    /**
     * returns the base projection
     * @return base projection
     */
    public Projection getBaseProjection() {
        return baseProjection;
    }

    @Override
    public void project(double internalX, double internalY, double internalZ, MutablePoint3D point) {
        MutableMapPos baseMapPos = new MutableMapPos();
        baseProjection.fromInternal(internalX, internalY, internalZ, baseMapPos);
        point.x = (baseMapPos.x - centerX) * scaleX;
        point.y = (baseMapPos.y - centerY) * scaleY;
        point.z = baseMapPos.z * scaleZ;
    }

    @Override
    public void unproject(double renderX, double renderY, double renderZ, MutableMapPos internalMapPos) {
        // This reverses the linear step in project. A zero scale gives infinite or NaN coordinates
        // here.
        double x = renderX / scaleX + centerX;
        double y = renderY / scaleY + centerY;
        double z = renderZ / scaleZ;
        baseProjection.toInternal(x, y, z, internalMapPos);
    }

    @Override
    public Vector3D getNormal(Point3D point) {
        // The surface is flat, so every point gets the same +Z normal instance, while setNormal
        // copies its components.
        return upNormal;
    }

    @Override
    public void setNormal(double x, double y, double z, MutableVector3D normalVector3D) {
        normalVector3D.x = upNormal.x;
        normalVector3D.y = upNormal.y;
        normalVector3D.z = upNormal.z;
    }

    @Override
    public void tesselateTriangle(Point3D p1, Point3D p2, Point3D p3, List<Point3D> triangles) {
        triangles.add(p1);
        triangles.add(p2);
        triangles.add(p3);
    }

    @Override
    public void tesselateLine(Point3D p1, Point3D p2, List<Point3D> lines) {
        lines.add(p1);
        lines.add(p2);
    }

    @Override
    public double getDistance(Point3D p1, Point3D p2) {
        Vector3D v = new Vector3D(p1, p2);
        return v.getLength();
    }

    @Override
    public double[] getTranslateMatrix(Point3D fromPoint, Point3D toPoint, double phase) {
        Vector3D v = new Vector3D(fromPoint, toPoint);
        double[] matrix = new double[16];
        Matrix.setTranslateM(matrix, v.x * phase, v.y * phase, v.z * phase);

        return matrix;
    }

    @Override
    public double[] getGlobalFrameMatrix(MapPos mapPos, boolean applyRotation) {
        MutablePoint3D renderOrigin = new MutablePoint3D();
        project(mapPos.x, mapPos.y, mapPos.z, renderOrigin);

        // Calculate global frame matrix (translation to mapPos in render projection and frame conversion matrix)
        double matrix[];
        if (applyRotation) {
            // The array is cloned because the scaling below writes into it in place.
            matrix = baseProjection.getInternalFrameMatrix(mapPos.x, mapPos.y, mapPos.z).clone();
        } else {
            matrix = baseProjection.getInternalFrameMatrix(0, 0, 0).clone();
        }
        // In column-major order, indices 0, 4, 8, 12 form the X row and 1, 5, 9, 13 the Y row,
        // both scaled by scale / 180. The Z row uses scale / (radius * PI), which equals scaleZ.
        matrix[0]  *= scale / 180;
        matrix[4]  *= scale / 180;
        matrix[8]  *= scale / 180;
        matrix[12] *= scale / 180;
        matrix[1]  *= scale / 180;
        matrix[5]  *= scale / 180;
        matrix[9]  *= scale / 180;
        matrix[13] *= scale / 180;
        matrix[2]  *= scale / (radius * Math.PI);
        matrix[6]  *= scale / (radius * Math.PI);
        matrix[10] *= scale / (radius * Math.PI);
        matrix[14] *= scale / (radius * Math.PI);
        // The render origin is added after scaling, so the translation itself is not rescaled.
        matrix[12] += renderOrigin.x;
        matrix[13] += renderOrigin.y;
        matrix[14] += renderOrigin.z;
        return matrix;
    }
    @Override
    public double[] getLocalFrameMatrix(Point3D renderOrigin) {
        // The same static array is returned on every call, so callers must not write into it.
        return identityMatrix;
    }

}
