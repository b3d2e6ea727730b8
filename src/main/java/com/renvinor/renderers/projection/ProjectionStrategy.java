package com.renvinor.renderers.projection;

import com.renvinor.components.Envelope;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.utils.TriangleMesh;

/**
 * Shape of the render surface (plane or sphere): its render projection and the camera geometry
 * that depends on it.
 */
public interface ProjectionStrategy {

    RenderProjection getRenderProjection();

    /**
     * Keeps a surface point inside the map bounds, wrapping it horizontally when seamless panning
     * is on.
     */
    Point3D wrapHorizontally(Point3D point);

    Point3D projectToSurface(Point3D point);

    /**
     * Envelope, in internal coordinates, of the surface area spanned by the given render points.
     */
    Envelope calculateEnvelope(Point3D[] points);

    /**
     * Points of the horizon seen from the camera; empty when the surface has no horizon.
     */
    Point3D[] getHorizonCircle(Point3D cameraPos);

    /**
     * Mesh covering the whole surface, with normals and texture coordinates.
     */
    TriangleMesh buildMesh();

    boolean isSeamlessPan();

    /**
     * Number of grid segments per tile edge at the given zoom.
     */
    int getZoomDivisor(Projection baseProjection, int defaultZoom, int drawDataZoom);

    /**
     * Camera distance at zoom 0 for a screen of the given size, where the map is one tile of
     * tileSize pixels high.
     */
    float calculateScale(float width, float height, int tileSize);

    /**
     * Largest near-plane distance that still keeps the surface in front of the near plane.
     */
    float calculateMaxDistance(Point3D cameraPos, Point3D focusPos, float tiltDeg);

    /**
     * Smallest far-plane distance that still shows the visible surface, at most drawDistance
     * camera heights.
     */
    float calculateMinDistance(Point3D cameraPos, Point3D focusPos, float tiltDeg, double drawDistance);

    /**
     * Ray parameters where pos + t * dir meets the surface, in ascending order.
     */
    double[] intersectRay(Point3D pos, Vector3D dir, boolean onlyFarthest);

    float getUnitScale();

    Point3D getOrigin(Point3D pos);
}
