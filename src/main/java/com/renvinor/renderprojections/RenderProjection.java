package com.renvinor.renderprojections;

import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutablePoint3D;
import com.renvinor.components.MutableVector3D;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;

import java.util.List;

/**
 * Abstract base class for various render projections.
 */
public abstract class RenderProjection {
    /**
     * Transform the position on a map from map coordinate system (latitude, longitude) to 3D system.
     * Coordinate units and scale are defined by implementation class.
     * @param internalX x coordinate in map coordinate system, corresponds to longitude for base projection
     * @param internalY y coordinate in map coordinate system, corresponds to latitude for base projection
     * @param internalZ z coordinate in map coordinate system, corresponds to altitude for base projection
     * @param renderPoint  the resulting 3D result
     */
    public abstract void project(double internalX, double internalY, double internalZ, MutablePoint3D renderPoint);

    /**
     * This convenience form fills a fresh mutable point through the abstract overload and returns
     * it as a Point3D. mapPos.z is passed as the altitude.
     */
    public Point3D project(MapPos mapPos) {
        MutablePoint3D renderPoint = new MutablePoint3D();
        project(mapPos.x, mapPos.y, mapPos.z, renderPoint);
        return new Point3D(renderPoint);
    }

    /**
     * Transform the position from 3D render coordinate system to map coordinate system (latitude, longitude).
     * Coordinate units and scale are defined by implementation class.
     * @param renderX x coordinate in render coordinate system.
     * @param renderY y coordinate in render coordinate system.
     * @param renderZ z coordinate in render coordinate system.
     * @param internalMapPos the resulting base projection coordinates
     */
    public abstract void unproject(double renderX, double renderY, double renderZ, MutableMapPos internalMapPos);

    /**
     * This is the counterpart of project(MapPos). The result is in base projection (internal)
     * coordinates, built through a fresh mutable position.
     */
    public MapPos unproject(Point3D renderPoint) {
        MutableMapPos internalMapPos = new MutableMapPos();
        unproject(renderPoint.x, renderPoint.y, renderPoint.z, internalMapPos);
        return new MapPos(internalMapPos);
    }

    /**
     * Calculate normal vector that points straight up from surface of the map.
     * Coordinate units and scale are defined by implementation class.
     * @param renderPoint location on the map
     * @return normal vector
     */
    public Vector3D getNormal(Point3D renderPoint) {
        // Subclasses may override this without calling setNormal, as PlanarRenderProjection does,
        // so a change to setNormal alone does not reach callers of this method.
        MutableVector3D normal = new MutableVector3D();
        setNormal(renderPoint.x, renderPoint.y, renderPoint.z, normal);
        return new Vector3D(normal);
    }

    /**
     * Calculate normal vector that points straight up from surface of the map.
     * Coordinate units and scale are defined by implementation class.
     * @param renderX x coordinate of location in render projection
     * @param renderY y coordinate of location in render projection
     * @param renderZ z coordinate of location in render projection
     * @param normalVector3D result of calculation
     */
    public abstract void setNormal(double renderX, double renderY, double renderZ, MutableVector3D normalVector3D);


    /**
     * Tesselate triangle for the projection, if necessary. This may split the triangle to smaller ones
     * @param p1 starting point
     * @param p2 middle point
     * @param p3 end point
     * @param tesselation item where tesselation results are stored
     */
    public abstract void tesselateTriangle(Point3D p1, Point3D p2, Point3D p3, List<Point3D> tesselation);

    /**
     * Tesselate line for the projection, if necessary. This may split the line to smaller ones
     * @param p1 starting point
     * @param p2 end point
     * @param tesselation item where tesselation results are stored
     */
    public abstract void tesselateLine(Point3D p1, Point3D p2, List<Point3D> tesselation);

    /**
     * Calculate distance between two given points
     * @param p1 starting point
     * @param p2 end point
     * @return distance in units specific for render projection
     */
    public abstract double getDistance(Point3D p1, Point3D p2);

    /**
     * Calculate translation matrix to move between origin and destination point along the given path.
     * All coordinates should be in render coordinate system.
     * Interpolation phase defines position along transition path, from initial point (0) till final point (1).
     * @param fromPoint initial point
     * @param toPoint final point
     * @param phase interpolation phase
     * @return translation matrix
     */
    public abstract double[] getTranslateMatrix(Point3D fromPoint, Point3D toPoint, double phase);


    /**
     * Calculate conversion matrix between global coordinate system and current render coordinate system.
     * @param mapPos location on map
     * @param applyRotation if true, then rotation matrix from geographical to map scene coordinates should be applied
     * @return 4x4 frame conversion matrix (in column order).
     */
    public abstract double[] getGlobalFrameMatrix(MapPos mapPos, boolean applyRotation);
    /**
     * Calculate conversion matrix between local coordinate system and global coordinate system around  current geographical location
     * This is mainly used  to position models correctly onto sphere for spherical projections
     * For cartesian projection it should return identity matrix
     * @param renderOrigin origin of coordinate system on map
     * @return 4x4 frame conversion matrix (in column order).
     */
    public abstract double[] getLocalFrameMatrix(Point3D renderOrigin);

}
