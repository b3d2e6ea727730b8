/*
 * Maps longitude and latitude in degrees, plus altitude in planet units, onto a sphere whose
 * surface radius in render units is the constructor's scale argument. project and unproject are
 * inverses; getDistance measures arc length on that surface sphere, and both tesselation methods
 * use it to keep splitting edges until each spans under 5 degrees of arc, placing new midpoints on
 * the surface. The frame matrices build an east, north, up basis at a position. The only shared
 * state is the two fields set by the constructor.
 */
package com.renvinor.renderprojections;

import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutablePoint3D;
import com.renvinor.components.MutableVector3D;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Utils;

import java.util.List;

/**
 * Spherical rendering projection
 */
public class SphericalRenderProjection extends RenderProjection {
    private final double radius;
    /**
     * Render units per planet unit, so radius * scale is the render radius of the zero-altitude
     * surface.
     */
    private final double scale;

    /**
     * Constructs a new SphericalRenderProjection instance with given radius and visual scale
     * @param planetRadius radius of planet, usually measured in meters
     * @param scale visual scale of rendered map
     */
    public SphericalRenderProjection(double planetRadius, double scale) {
        this.radius = planetRadius;
        // Dividing by the radius makes the surface sphere's render radius equal the given scale;
        // for example, radius 6378137 with scale 1 gives a unit sphere.
        this.scale = scale / planetRadius;
    }

    @Override
    public void project(double longitude, double latitude, double altitude, MutablePoint3D renderPoint) {
        double longitudeRadians = longitude * Math.PI / 180;
        double latitudeRadians = latitude * Math.PI / 180;
        // Distance from the sphere centre grows with altitude; for example, latitude 0 and
        // longitude 90 at altitude 0 give (0, r, 0).
        double r = (radius + altitude) * scale;
        renderPoint.x = r * Math.cos(latitudeRadians) * Math.cos(longitudeRadians);
        renderPoint.y = r * Math.cos(latitudeRadians) * Math.sin(longitudeRadians);
        renderPoint.z = r * Math.sin(latitudeRadians);
    }

    @Override
    public void unproject(double renderX, double renderY, double renderZ, MutableMapPos internalMapPos) {
        // The length is never smaller than any absolute component, but taking the max also keeps
        // renderZ / m within [-1, 1] after rounding, so asin gets a valid argument; at the origin
        // m is 0 and the angles come out NaN.
        double m = Math.max(Math.abs(renderX), Math.max(Math.abs(renderY), Math.max(Math.abs(renderZ), Math.sqrt(renderX * renderX + renderY * renderY + renderZ * renderZ))));
        double latitudeRadians = Math.asin(renderZ / m);
        double cosLatitudeRadians = Math.cos(latitudeRadians);
        // Dividing both atan2 arguments by the positive cosine leaves the angle unchanged; atan2
        // returns (-pi, pi], so longitude lies in (-180, 180].
        double longitudeRadians = Math.atan2((renderY / m) / cosLatitudeRadians, (renderX / m) / cosLatitudeRadians);
        internalMapPos.x = longitudeRadians * 180 / Math.PI;
        internalMapPos.y = latitudeRadians * 180 / Math.PI;
        // Reverses r = (radius + altitude) * scale from project.
        internalMapPos.z = m / scale - radius;
    }

    @Override
    public void setNormal(double renderX, double renderY, double renderZ, MutableVector3D normalVector3D) {
        double d = Math.sqrt(renderX * renderX + renderY * renderY + renderZ * renderZ);
        normalVector3D.x = renderX / d;
        normalVector3D.y = renderY / d;
        normalVector3D.z = renderZ / d;
    }

    @Override
    public void tesselateLine(Point3D p1, Point3D p2, List<Point3D> tesselation) {
        double distance = getDistance(p1, p2);
        // Arc length of 5 degrees on the surface sphere, in the same units getDistance returns.
        double surfaceDistance = 5.0 * radius * scale *  Math.PI / 180;     // threshold distance for adding additional mid-points

        if (distance < surfaceDistance) {
            tesselation.add(p1);
            tesselation.add(p2);
        } else {
            // The chord midpoint is scaled out to length radius * scale, so new points lie at zero
            // altitude whatever the endpoints' altitudes.
            Vector3D mid = new Vector3D(p1.x + p2.x, p1.y + p2.y, p1.z + p2.z);
            if (mid.getLength() == 0) {
                // The sum is zero only when the endpoints are exactly opposite and equally far
                // from the centre; then nothing is appended.
                return; // applies for opposite points only
            }
            // This local variable shadows the field, so the field is read as this.scale.
            double scale = radius * this.scale / mid.getLength();
            Point3D midPoint = new Point3D(mid.x * scale, mid.y * scale, mid.z * scale);

            // recursive tesselation of both segments
            tesselateLine(p1, midPoint, tesselation);
            // Each call appends a point sequence from its start to its end, so the first half ends
            // with midPoint and the second half begins with it; removing one copy gives, for a
            // single split, p1, midPoint, p2.
            tesselation.remove(tesselation.size() - 1); // remove midpoint
            tesselateLine(midPoint, p2, tesselation);
        }
    }

    @Override
    public void tesselateTriangle(Point3D p1, Point3D p2, Point3D p3, List<Point3D> tesselation) {
        double d1 = getDistance(p1, p2);
        double d2 = getDistance(p2, p3);
        double d3 = getDistance(p3, p1);
        double maxDistance = Math.max(d1, Math.max(d2, d3));
        double surfaceDistance = 5.0 * radius * scale *  Math.PI / 180;     // threshold distance for adding additional mid-points

        if (maxDistance < surfaceDistance) {
            tesselation.add(p1);
            tesselation.add(p2);
            tesselation.add(p3);
        } else {
            // split triangle to two along longest edge
            Point3D a;
            Point3D b;
            Point3D c;

            // Rotates the vertices so that a-b is the longest edge and c the opposite vertex,
            // keeping the original winding; ties fall through to edge p1-p2.
            if (d2 > d1 && d2 > d3) {
                a = p2;
                b = p3;
                c = p1;
            } else if (d3 > d2 && d3 > d1) {
                a = p3;
                b = p1;
                c = p2;
            } else {
                a = p1;
                b = p2;
                c = p3;
            }

            Vector3D mid = new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
            if (mid.getLength() == 0) {
                return; // applies for opposite points only
            }
            double scale = radius * this.scale / mid.getLength();
            Point3D midPoint = new Point3D(mid.x * scale, mid.y * scale, mid.z * scale);

            // recursive tesselation
            tesselateTriangle(a, midPoint, c, tesselation);
            tesselateTriangle(midPoint, b, c, tesselation);
        }
    }

    @Override
    public double getDistance(Point3D p1, Point3D p2) {
        Vector3D v1 = new Vector3D(p1.x, p1.y, p1.z);
        v1 = v1.getNormalized();
        Vector3D v2 = new Vector3D(p2.x, p2.y, p2.z);
        v2 = v2.getNormalized();

        // Dot product of the unit directions, clamped because rounding can push it past ±1 and
        // acos would return NaN; points 90 degrees apart give (pi / 2) * radius * scale regardless
        // of altitude.
        double cosAngle = v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
        double angle = Math.acos(Utils.toRange(cosAngle, -1, 1));
        return angle * radius * scale;
    }

    @Override
    public double[] getTranslateMatrix(Point3D fromPoint, Point3D toPoint, double phase) {
        // Rotate by phase fraction of the angle from fromPoint to toPoint
        Vector3D v1 = new Vector3D(fromPoint.x, fromPoint.y, fromPoint.z);
        v1 = v1.getNormalized();
        Vector3D v2 = new Vector3D(toPoint.x, toPoint.y, toPoint.z);
        v2 = v2.getNormalized();
        Vector3D axis = Vector3D.crossProduct(v1, v2);
        // Parallel or opposite directions leave no usable rotation axis, so the move becomes a
        // straight translation scaled by phase.
        if (axis.getLength() < 0.000001) {
            // nearly same position (cross product is zero), use linear translation as fallback
            double[] matrix = new double[16];
            Matrix.setTranslateM(matrix, (toPoint.x - fromPoint.x) * phase, (toPoint.y - fromPoint.y) * phase, (toPoint.z - fromPoint.z) * phase);
            return matrix;
        }

        axis = axis.getNormalized();
        double cosPhi = v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
        double angle = Math.acos(Utils.toRange(cosPhi, -1, 1));
        angle *= phase;
        double s = Math.sin(angle);
        double c = Math.cos(angle);
        double[] matrix = new double[16];
        // Rotation about the unit axis by the phased angle, stored column-major; phase 0 gives
        // identity, phase 1 turns fromPoint's direction onto toPoint's.
        matrix[0] = axis.x * axis.x + (1 - axis.x * axis.x) * c;
        matrix[1] = axis.x * axis.y * (1 - c) + axis.z * s;
        matrix[2] = axis.x * axis.z * (1 - c) - axis.y * s;

        matrix[4] = axis.y * axis.x * (1 - c) - axis.z * s;
        matrix[5] = axis.y * axis.y + (1 - axis.y * axis.y) * c;
        matrix[6] = axis.y * axis.z * (1 - c) + axis.x * s;

        matrix[8] = axis.z * axis.x * (1 - c) + axis.y * s;
        matrix[9] = axis.z * axis.y * (1 - c) - axis.x * s;
        matrix[10] = axis.z * axis.z + (1 - axis.z * axis.z) * c;

        matrix[15] = 1;

        double scale1 = new Vector3D(fromPoint.x, fromPoint.y, fromPoint.z).getLength();
        double scale2 = new Vector3D(toPoint.x, toPoint.y, toPoint.z).getLength();
        // Interpolates the length ratio so phase 1 also matches toPoint's distance from the
        // centre; lengths 1 and 1.1 at phase 0.5 give 1.05.
        double scale = Utils.lerp(1, scale2 / scale1, phase);

        // Entries 0 to 11 hold the rotation block and zero padding; entry 15 stays 1 and the
        // translation entries 12 to 14 stay 0.
        for (int i = 0; i < 12; i++) {
            matrix[i] *= scale;
        }

        return matrix;
    }

    @Override
    public double[] getGlobalFrameMatrix(MapPos mapPos, boolean applyRotation) {
        // applyRotation is not read here; the same basis is built either way.
        double longitudeRadians = mapPos.x * Math.PI / 180;
        double latitudeRadians = mapPos.y * Math.PI / 180;
        double sinLatitude = Math.sin(latitudeRadians);
        double cosLatitude = Math.cos(latitudeRadians);
        double cosLongitude = Math.cos(longitudeRadians);
        double sinLongitude = Math.sin(longitudeRadians);
        
        // Calculate render origin position
        MutablePoint3D renderOrigin = new MutablePoint3D();
        project(mapPos.x, mapPos.y, mapPos.z, renderOrigin);

        // Calculate frame conversion matrix, aligned to global coordinate system
        double vx = (-sinLongitude * cosLatitude);
        double vy = (cosLongitude * cosLatitude);
        double vz = 0;
        double ux = (-cosLongitude * sinLatitude);
        double uy = (-sinLongitude * sinLatitude);
        double uz = cosLatitude;
        double wx = (cosLongitude * cosLatitude);
        double wy = (sinLongitude * cosLatitude);
        double wz = sinLatitude;

        // Normalize and scale each axis by the render units per meter that project uses
        double vFactor = scale / Math.sqrt(vx * vx + vy * vy + vz * vz);
        double uFactor = scale / Math.sqrt(ux * ux + uy * uy + uz * uz);
        double wFactor = scale / Math.sqrt(wx * wx + wy * wy + wz * wz);

        vx *= vFactor;
        vy *= vFactor;
        vz *= vFactor;

        ux *= uFactor;
        uy *= uFactor;
        uz *= uFactor;

        wx *= wFactor;
        wy *= wFactor;
        wz *= wFactor;

        // Add translation part to face center of render sphere
        double[] matrix = new double[16];
        // Columns 0 to 2 are v, u and w and column 3 is the render origin, so local (x, y, z) maps
        // to origin + x*v + y*u + z*w.
        matrix[0] = vx;
        matrix[4] = ux;
        matrix[8] = wx;
        matrix[1] = vy;
        matrix[5] = uy;
        matrix[9] = wy;
        matrix[2] = vz;
        matrix[6] = uz;
        matrix[10] = wz;
        matrix[12] = renderOrigin.x;
        matrix[13] = renderOrigin.y;
        matrix[14] = renderOrigin.z;
        matrix[15] = 1;
        return matrix;
    }

   @Override
    public double[] getLocalFrameMatrix(Point3D renderOrigin) {
        // Calculate frame conversion matrix, aligned to global coordinate system
        double vx = -renderOrigin.y;
        double vy = renderOrigin.x;
        double vz = 0;
        double ux = -renderOrigin.z * renderOrigin.x;
        double uy = -renderOrigin.z * renderOrigin.y;
        double uz = renderOrigin.x * renderOrigin.x + renderOrigin.y * renderOrigin.y;
        double wx = renderOrigin.x;
        double wy = renderOrigin.y;
        double wz = renderOrigin.z;

        // Normalize (length of u equals length of v times length of w)
        double vInvLength = 1 / Math.sqrt(vx * vx + vy * vy + vz * vz);
        double wInvLength = 1 / Math.sqrt(wx * wx + wy * wy + wz * wz);
        double uInvLength = vInvLength * wInvLength;

        vx *= vInvLength;
        vy *= vInvLength;
        vz *= vInvLength;

        ux *= uInvLength;
        uy *= uInvLength;
        uz *= uInvLength;

        wx *= wInvLength;
        wy *= wInvLength;
        wz *= wInvLength;

        // Add translation part to face center of render sphere
        double[] matrix = new double[16];
        matrix[0] = vx;
        matrix[4] = ux;
        matrix[8] = wx;
        matrix[1] = vy;
        matrix[5] = uy;
        matrix[9] = wy;
        matrix[2] = vz;
        matrix[6] = uz;
        matrix[10] = wz;
        // Unlike the global frame, there is no translation and no scaling, so this matrix only
        // rotates local axes onto the sphere at renderOrigin.
        matrix[12] = 0;
        matrix[13] = 0;
        matrix[14] = 0;
        matrix[15] = 1;
        return matrix;
    }
}
