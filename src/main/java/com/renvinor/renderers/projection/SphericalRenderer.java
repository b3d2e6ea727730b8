/*
 * Projection strategy for a globe: render space holds a sphere built by SphericalRenderProjection,
 * centered at the render origin, with surface points at length 500000. calculateEnvelope samples
 * the sphere between every pair of given points and unprojects the samples to longitude and
 * latitude. It widens the result to a pole or to the whole globe for wide views. getHorizonCircle,
 * buildMesh and intersectRay work directly on the sphere geometry. The distance and scale methods
 * follow the planar ones with globe-specific factors, and horizontal wrapping and seamless pan are
 * not used.
 */
package com.renvinor.renderers.projection;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutablePoint3D;
import com.renvinor.components.MutableVector3D;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderprojections.SphericalRenderProjection;
import com.renvinor.utils.Const;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.TriangleMesh;

import java.util.ArrayList;
import java.util.List;

public class SphericalRenderer implements ProjectionStrategy {
	private final RenderProjection renderProjection;

	public SphericalRenderer() {
		this.renderProjection = new SphericalRenderProjection(6.378137E06, 500000.0);
	}

	@Override
	public RenderProjection getRenderProjection() {
		return renderProjection;
	}

	@Override
	public boolean isSeamlessPan() {
		return false;
	}

	@Override
	public int getZoomDivisor(Projection baseProjection, int defaultZoom, int drawDataZoom) {
		// There is no same-projection shortcut here: below data zoom 6 the divisor is 2^(6 -
		// zoom), e.g. 8 at zoom 3.
		if (drawDataZoom >= 6) {
			return 1;
		}
		return (1 << (6 - drawDataZoom));
	}

	@Override
	public Point3D wrapHorizontally(Point3D point) {
		// No wrapping on the globe; the same instance is returned.
		return point;
	}

	@Override
	public float getUnitScale() {
		return 1.0f;
	}

	@Override
	public Point3D projectToSurface(Point3D pos) {
		// Scales the point along its ray from the center to length 500000; e.g. (0, 0, 1000000)
		// becomes (0, 0, 500000). The origin itself yields NaN coordinates.
		double scale = 500000.0 / Math.sqrt(pos.x * pos.x + pos.y * pos.y + pos.z * pos.z);
		return new Point3D(scale * pos.x, scale * pos.y, scale * pos.z);
	}

	@Override
	public Point3D getOrigin(Point3D pos) {
		// The sphere's center, regardless of pos.
		return new Point3D(0, 0, 0);
	}

	@Override
	public Envelope calculateEnvelope(Point3D[] points) {
		List<MapPos> bbox = new ArrayList<MapPos>();
		MutableMapPos pos1 = new MutableMapPos();
		MutableMapPos pos2 = new MutableMapPos();
		MutableMapPos pos3 = new MutableMapPos();
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

		// Every pair of points is sampled, not only neighbours; with one point or none, the loop
		// body never runs.
		for (int i = 0; i < points.length - 1; i++) {
			Point3D p1 = points[i];
			renderProjection.unproject(p1.x, p1.y, p1.z, pos1);

			// Tesselate the segments between the points to reduce the error
			double lat1Rad = Math.PI * pos1.y / 180.0;
			double lat1Cos = Math.cos(lat1Rad);

			for (int i2 = i + 1; i2 < points.length; i2++) {
				Point3D p2 = points[i2];
				renderProjection.unproject(p2.x, p2.y, p2.z, pos2);

				double lat2Rad = Math.PI * pos2.y / 180.0;
				double lat2Cos = Math.cos(lat2Rad);
				// The step limit shrinks with the cosine of the pair's higher absolute latitude:
				// 18° at the equator, 9° at 60°, and never below 1.8° near the poles.
				double maxStepDeg = Math.max(0.1, Math.min(lat1Cos, lat2Cos)) * 18.0;
				// The distance divided by 500000 is taken as an angle in radians and converted to
				// degrees.
				double angleDeg = renderProjection.getDistance(p1, p2) / 500000.0 / Math.PI * 180.0;

				// E.g. 40° at the equator gives ceil(40/18) = 3 steps and 4 samples. Equal points
				// give 0 steps, a fraction of 0, and only p1 is sampled.
				int tesselationCount = (int) Math.ceil(angleDeg / maxStepDeg);
				// The matrix is built for a fraction 1/tesselationCount of the way from p1 to p2
				// and is applied repeatedly in the loop below.
				double[] matrix = renderProjection.getTranslateMatrix(p1, p2, tesselationCount > 0 ? 1.0 / tesselationCount : 0);
				Point3D tp1 = p1;

				for (int j = 0; j <= tesselationCount; j++) {
					// j=0 records p1 itself; each later sample applies the matrix to the previous
					// sample.
					if (j > 0) {
						tp1 = GeomUtils.transform(tp1, matrix);
					}

					renderProjection.unproject(tp1.x, tp1.y, tp1.z, pos3);
					bbox.add(new MapPos(pos3));
					minX = Math.min(minX, pos3.x);
					maxX = Math.max(maxX, pos3.x);
					minY = Math.min(minY, pos3.y);
					maxY = Math.max(maxY, pos3.y);
				}
			}
		}

		/* Wide envelopes are extended to the full longitude range and to the pole */
		if (maxX - minX > 90) {
			// More than 90° of longitude on both sides of the equator covers the whole globe.
			if (minY < 0 && maxY > 0) {
				return new Envelope(-180, 180, -90, 90);
			}

			// At most one of these two branches runs, since latitudes of both signs returned
			// above. The envelope is stretched to the pole on its side across all longitudes.
			if (minY < 0) {
				bbox.add(new MapPos(-180, -90));
				bbox.add(new MapPos(180, -90));
				bbox.add(new MapPos(-180, maxY));
				bbox.add(new MapPos(180, maxY));
				minY = -90;
			}
			if (maxY > 0) {
				bbox.add(new MapPos(-180, minY));
				bbox.add(new MapPos(180, minY));
				bbox.add(new MapPos(-180, 90));
				bbox.add(new MapPos(180, 90));
				maxY = 90;
			}
			minX = -180;
			maxX = 180;
		}

		// With more than 16 samples, the min/max rectangle is used instead of a convex hull.
		if (bbox.size() > 16) {
			return new Envelope(minX, maxX, minY, maxY);
		}
		MapPos[] convexHull = GeomUtils.calculateConvexHull(bbox.toArray(new MapPos[bbox.size()]));
		return new Envelope(convexHull);
	}

	@Override
	public Point3D[] getHorizonCircle(Point3D cameraPos) {
		// Two unit vectors perpendicular to the camera position vector
		Vector3D cameraPosVec = new Vector3D(cameraPos.x, cameraPos.y, cameraPos.z);
		// Crossing with the axis that gives the longest product picks the axis least aligned with
		// the camera, so the perpendicular is not degenerate for a camera on an axis.
		Vector3D cameraPosNormalTestVec = Vector3D.crossProduct(cameraPosVec, new Vector3D(1, 0, 0));
		Vector3D tmpVec = Vector3D.crossProduct(cameraPosVec, new Vector3D(0, 1, 0));
		if (tmpVec.getLength() > cameraPosNormalTestVec.getLength()) {
			cameraPosNormalTestVec = tmpVec;

		}
		tmpVec = Vector3D.crossProduct(cameraPosVec, new Vector3D(0, 0, 1));
		if (tmpVec.getLength() > cameraPosNormalTestVec.getLength()) {
			cameraPosNormalTestVec = tmpVec;
		}
		Vector3D cameraPosNormal1Vec = cameraPosNormalTestVec.getNormalized();
		// The second normal completes an orthonormal pair spanning the plane perpendicular to the
		// camera vector.
		Vector3D cameraPosNormal2Vec = Vector3D.crossProduct(cameraPosVec, cameraPosNormal1Vec).getNormalized();
		double Re2 = 2.49999998976E11;
		// For a sphere of squared radius Re2 at the origin, the points visible at tangent from the
		// camera lie on a circle. Its center is the camera vector c scaled by Re2 / |c|², at
		// distance Re2 / |c| from the origin, and its radius is sqrt(Re2 - that distance²).
		double scale = Re2 / Vector3D.dotProduct(cameraPosVec, cameraPosVec);
		cameraPosVec = new Vector3D(cameraPosVec.x * scale, cameraPosVec.y * scale, cameraPosVec.z * scale); // center of sphere intersection
		// For a camera inside the sphere the radicand is negative and clamps to 0, collapsing
		// every point onto the center.
		double Rc = Math.sqrt(Math.max(0.0, Re2 - Vector3D.dotProduct(cameraPosVec, cameraPosVec))); // radius of sphere intersection

		// Generate the points of the circle
		Point3D circlePoints[] = new Point3D[36];
		for (int i = 0; i < circlePoints.length; i++) {
			// The angle decreases by 10° per point, giving 36 points around the full circle.
			double ang = -(float) i * 10.0f * 0.017453292f;
			double pointX = Rc * Math.cos(ang);
			double pointY = Rc * Math.sin(ang);
			Point3D p = new Point3D(cameraPosNormal1Vec.x * pointX + cameraPosNormal2Vec.x * pointY + cameraPosVec.x,
					cameraPosNormal1Vec.y * pointX + cameraPosNormal2Vec.y * pointY + cameraPosVec.y,
					cameraPosNormal1Vec.z * pointX + cameraPosNormal2Vec.z * pointY + cameraPosVec.z);
			circlePoints[i] = p;
		}
		return circlePoints;
	}

	@Override
	public TriangleMesh buildMesh() {
		// A 64 by 64 grid of cells over longitude -180..180 and latitude -90..90: 65*65 = 4225
		// vertices and 8192 triangles.
		int detail = 64;
		int vertexCount = (detail + 1) * (detail + 1);
		int triangleCount = detail * detail * 2;
		TriangleMesh.Builder b = TriangleMesh.builder(vertexCount, vertexCount, vertexCount, triangleCount);

		MutablePoint3D vec = new MutablePoint3D();
		MutableVector3D normal = new MutableVector3D();

		for (int j = 0; j <= detail; j++) {
			// v runs from 1 at latitude -90 to 0 at latitude 90.
			float v = 1 - (float) j * 1f / detail;
			double lat = (double) j * 180 / detail - 90;

			for (int i = 0; i <= detail; i++) {
				// The first and last columns both sit on the ±180 meridian as separate vertices,
				// so each carries its own texture coordinate.
				double lon = (double) i * 360 / detail - 180;
				renderProjection.project(lon, lat, 0, vec);
				renderProjection.setNormal(vec.x, vec.y, vec.z, normal);

				b.addVertex(vec.x, vec.y, vec.z);
				b.addNormal(normal.x, normal.y, normal.z);
				// u runs from 0 to 2 across the longitudes, so the texture spans the globe twice
				// horizontally.
				b.addTexCoord((float) i * 2f / detail, v);
			}
		}

		for (int j = 0; j < detail; j++) {
			for (int i = 0; i < detail; i++) {
				// Corner indices of cell (i, j) in the row-major vertex grid; each cell splits
				// into two triangles along the ax1y–axy1 diagonal.
				int axy = i + j * (detail + 1);
				int ax1y = i + 1 + j * (detail + 1);
				int ax1y1 = i + 1 + (j + 1) * (detail + 1);
				int axy1 = i + (j + 1) * (detail + 1);

				b.addTriangle(axy, ax1y, axy1);
				b.addTriangle(ax1y, ax1y1, axy1);
			}
		}

		return b.build();
	}

	@Override
	public float calculateScale(float width, float height, int tileSize) {
		return height * 500000.0f / (tileSize * Const.HALF_FOV_TAN_Y);
	}

	@Override
	public float calculateMaxDistance(Point3D cameraPos, Point3D centerPos, float tiltDeg) {
		Vector3D cameraVec = new Vector3D(cameraPos, centerPos);
		// Unlike the planar version, the height is the camera's distance to the center point, and
		// the value is halved after the tilt factor.
		double fullH = cameraVec.getLength();
		fullH = Math.min(fullH * 0.9d, Math.max(fullH - 600.2401123046875, 0.25d));

		// usable part increases when tilt increases
		float tiltDiff = tiltDeg - 35.0f;
		if (Math.abs(tiltDiff) < 90) {
			fullH = fullH * Math.cos(0.6108652353286743) / Math.cos(tiltDiff * 0.017453292f);
			fullH = fullH / 2.0;
		}

		return (float) Math.min(fullH, 5000.0);
	}

	@Override
	public float calculateMinDistance(Point3D cameraPos, Point3D centerPos, float tiltDeg, double minFullVisibleHeightRatio) {
		Vector3D cameraVec = new Vector3D(cameraPos, centerPos);
		double fullH = cameraVec.getLength();

		double minH = minFullVisibleHeightRatio * fullH;

		float tilt = tiltDeg + 35.0f;
		if (tilt < 90) {
			// Same tilt bound as the planar version, using the camera-to-center distance and an
			// extra factor of π/2.
			minH = Math.min(minH, fullH * Math.cos(0.6108652353286743) / Math.cos(tilt * 0.017453292f) * 1.1 * Math.PI / 2.0);
		}

		// A floor of (1 - cos 0.09817...) * 500000, about 2408, keeps the minimum from dropping
		// below that value.
		return (float) Math.max(minH, (1.0 - Math.cos(0.09817477042468103)) * 500000.0);
	}

	@Override
	public double[] intersectRay(Point3D pos, Vector3D dir, boolean onlyFarthest) {
		// Coefficients of the quadratic in t for |pos + t*dir|² * k = 1 with k =
		// 4.000000016384e-12, i.e. where the ray meets the sphere of squared radius 1/k.
		double A = 4.000000016384e-12 * (dir.x * dir.x + dir.y * dir.y + dir.z * dir.z);
		double B = 4.000000016384e-12 * 2 * (pos.x * dir.x + pos.y * dir.y + pos.z * dir.z);
		double C = 4.000000016384e-12 * (pos.x * pos.x + pos.y * pos.y + pos.z * pos.z) - 1.0;

		double B2_4AC = B * B - 4 * A * C;
		// A negative discriminant means the ray misses; onlyFarthest callers still get -B/(2A),
		// the t of closest approach to the center.
		if (B2_4AC < 0) {
			return onlyFarthest ? new double[] { -B / (2.0 * A) } : new double[] {};
		} else if (B2_4AC == 0) {
			return new double[] { -B / (2.0 * A) };
		} else {
			double sqrt = Math.sqrt(B2_4AC);
			double dist1 = (-B + sqrt) / (2.0 * A);
			double dist2 = (-B - sqrt) / (2.0 * A);
			// Roots are returned in ascending order, so the nearer intersection comes first.
			return dist1 < dist2 ? new double[] { dist1, dist2 } : new double[] { dist2, dist1 };
		}
	}
}
