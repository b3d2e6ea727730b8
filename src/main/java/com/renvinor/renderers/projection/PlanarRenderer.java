/*
 * Projection strategy for a flat map: render space is the plane z=0, built by a
 * PlanarRenderProjection over the given projection. wrapHorizontally and calculateEnvelope
 * translate between render coordinates and map coordinates. They clamp to the projection bounds
 * and wrap x when the options enable seamless horizontal pan. The other methods supply the ground
 * mesh, zoom divisors, view distance limits and ray intersection for that plane. The options
 * object is queried on each call rather than read once.
 */
package com.renvinor.renderers.projection;

import com.renvinor.components.Bounds;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.PlanarRenderProjection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.utils.Const;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.TriangleMesh;
import com.renvinor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PlanarRenderer implements ProjectionStrategy {
	private final Projection projection;
	private final PlanarRenderProjection renderProjection;
	private final Options options;

	/**
	 * Maps a render-space point back to a map position for transformConvexHull in
	 * calculateEnvelope; each call fills a fresh output object.
	 */
	private final GeomUtils.MapPosTransformation unprojection = new GeomUtils.MapPosTransformation() {
		@Override
		public MapPos transform(MapPos p) {
			MutableMapPos p2 = new MutableMapPos();
			renderProjection.unproject(p.x, p.y, p.z, p2);
			return new MapPos(p2);
		}
	};

	public PlanarRenderer(Projection projection, Options options) {
		this.renderProjection = new PlanarRenderProjection(projection, 6.378137E06, 500000.0);
		this.projection = projection;
		this.options = options;
	}

	@Override
	public RenderProjection getRenderProjection() {
		return renderProjection;
	}

	@Override
	public Point3D wrapHorizontally(Point3D point) {
		MapPos mapPos = renderProjection.unproject(point);
		mapPos = projection.fromInternal(mapPos);
		Bounds bounds = projection.getBounds();
		// Both axes are clamped into the projection bounds first; with seamless pan, x is then
		// recomputed below from the unclamped value.
		double clampedX = Utils.toRange(mapPos.x, bounds.left, bounds.right);
		double clampedY = Utils.toRange(mapPos.y, bounds.bottom, bounds.top);

		// Wrap the map seamlessly
		if (options.isSeamlessHorizontalPan()) {
			// cycleCount counts bound widths from the left edge, and its fractional part places x
			// back inside. E.g. left -180, width 360 and x 200 give 380/360 ≈ 1.056, floor 1, so x
			// = 0.056*360 - 180 = -160. With floor 0, x already lies inside and the clamped value
			// is kept.
			double cycleCount = (mapPos.x - bounds.left) / bounds.getWidth();
			double wrappedCycleCount = Math.floor(cycleCount);

			if (wrappedCycleCount != 0) {
				clampedX = (cycleCount - wrappedCycleCount) * bounds.getWidth() + bounds.left;
			}
		}

		return renderProjection.project(projection.toInternal(clampedX, clampedY));
	}

	@Override
	public Point3D projectToSurface(Point3D point) {
		// The ground lies at z=0, so dropping z projects straight down onto it.
		return new Point3D(point.x, point.y, 0);
	}

	@Override
	public Envelope calculateEnvelope(Point3D[] points) {
		final List<MapPos> bbox = new ArrayList<MapPos>(points.length + 4);
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

		for (int i = 0; i < points.length; i++) {
			Point3D point = points[i];
			bbox.add(new MapPos(point.x, point.y));
			minX = Math.min(minX, point.x);
			maxX = Math.max(maxX, point.x);
			minY = Math.min(minY, point.y);
			maxY = Math.max(maxY, point.y);
		}

		/* Near the map bounds, use the clamped bounding box instead of the points */
		Bounds bounds = renderProjection.getBaseProjection().getBounds();
		// Half extents of the render plane, scaled so the shorter side gets 500000. E.g. width 360
		// and height 180 give shiftX 1000000 and shiftY 500000.
		double shiftX = bounds.getWidth() * 500000.0 / Math.min(bounds.getWidth(), bounds.getHeight());
		double shiftY = bounds.getHeight() * 500000.0 / Math.min(bounds.getWidth(), bounds.getHeight());
		double newMinX = Math.max(minX, -shiftX);
		double newMinY = Math.max(minY, -shiftY);
		double newMaxX = Math.min(maxX, shiftX);
		double newMaxY = Math.min(maxY, shiftY);

		// Once the points pass 95% of a half extent on any side, they are replaced by the
		// rectangle clamped to the plane extents.
		if (newMinX < -shiftX * 0.95 || newMaxX > shiftX * 0.95 || newMinY < -shiftY * 0.95 || newMaxY > shiftY * 0.95) {
			bbox.clear();
			bbox.add(new MapPos(newMinX, newMinY));
			bbox.add(new MapPos(newMaxX, newMinY));
			bbox.add(new MapPos(newMaxX, newMaxY));
			bbox.add(new MapPos(newMinX, newMaxY));
		}

		// The hull is built in render space and then unprojected to map coordinates to form the
		// envelope.
		MapPos[] convexHull = GeomUtils.calculateConvexHull(bbox.toArray(new MapPos[bbox.size()]));
		MapPos[] projectedConvextHull = GeomUtils.transformConvexHull(convexHull, unprojection, 50000.0, 1e-07);
		return new Envelope(projectedConvextHull);
	}

	@Override
	public Point3D[] getHorizonCircle(Point3D cameraPos) {
		// A plane has no horizon circle, so no points are returned.
		return new Point3D[] {};
	}

	@Override
	public TriangleMesh buildMesh() {
		// One square of side 3.2e7 centered on the origin at z=0, made of two triangles with
		// normals along +z. Texture coordinates run from 0 to textureSize, so under repeat
		// wrapping the texture tiles 32 times per side.
		int textureSize = 32;
		int vertexCount = 4;
		TriangleMesh.Builder b = TriangleMesh.builder(vertexCount, vertexCount, vertexCount, 2);
		b.addVertex(-1.6e7, -1.6e7, 0);
		b.addVertex(1.6e7, -1.6e7, 0);
		b.addVertex(1.6e7, 1.6e7, 0);
		b.addVertex(-1.6e7, 1.6e7, 0);
		b.addTexCoord(0, 0);
		b.addTexCoord(0, textureSize);
		b.addTexCoord(textureSize, textureSize);
		b.addTexCoord(textureSize, 0);
		b.addNormal(0, 0, 1);
		b.addNormal(0, 0, 1);
		b.addNormal(0, 0, 1);
		b.addNormal(0, 0, 1);
		b.addTriangle(0, 1, 2);
		b.addTriangle(0, 2, 3);
		return b.build();
	}

	@Override
	public boolean isSeamlessPan() {
		return options.isSeamlessHorizontalPan();
	}

	@Override
	public int getZoomDivisor(Projection baseProjection, int defaultZoom, int drawDataZoom) {
		// No division when drawing in the base projection itself. Otherwise the divisor doubles
		// per level below data zoom 6: zoom 3 gives 1 << 3 = 8, and zoom 0 gives 64.
		if (baseProjection.equals(projection)) {
			return 1;
		}

		if (drawDataZoom >= 6) {
			return 1;
		}
		return (1 << (6 - drawDataZoom));
	}

	@Override
	public float calculateScale(float width, float height, int tileSize) {
		// Scale grows linearly with the view height and shrinks with tile size; width is not used.
		return height * 500000.0f / (tileSize * Const.HALF_FOV_TAN_Y);
	}

	@Override
	public float calculateMaxDistance(Point3D cameraPos, Point3D centerPos, float tiltDeg) {
		double cameraH = cameraPos.z;
		// Usable height is 90% of the camera height, but at most that height minus 600.24 and at
		// least 0.25. E.g. z=1000 gives min(900, 399.76) = 399.76, and z=100 gives 0.25.
		double fullH = Math.min(cameraH * 0.9d, Math.max(cameraH - 600.2401123046875, 0.25d));

		// usable part increases when tilt increases
		float tiltDiff = tiltDeg - 35.0f;
		if (Math.abs(tiltDiff) < 90) {
			// 0.6108652... equals 35 * 0.017453292 (degrees to radians), so the factor is cos 35°
			// / cos(tilt - 35°). It is 1 at tilt 35 and about 1.43 at tilt 90; the result is then
			// capped at 5000.
			fullH = fullH * Math.cos(0.6108652353286743) / Math.cos(tiltDiff * 0.017453292f);
		}

		return (float) Math.min(fullH, 5000.0);
	}

	@Override
	public float calculateMinDistance(Point3D cameraPos, Point3D centerPos, float tiltDeg, double minFullVisibleHeightRatio) {
		double cameraH = cameraPos.z;
		double minH = minFullVisibleHeightRatio * cameraH;

		float tilt = tiltDeg + 35.0f;
		// Applies only for tilts below 55 degrees. There, the ratio-based value is capped at 1.1 *
		// camera height * cos 35° / cos(tilt + 35°); e.g. tilt 0 gives 1.1 times the camera
		// height.
		if (tilt < 90) {
			minH = Math.min(minH, cameraH * Math.cos(0.6108652353286743) / Math.cos(tilt * 0.017453292f) * 1.1);
		}

		return (float) minH;
	}

	@Override
	public double[] intersectRay(Point3D pos, Vector3D dir, boolean onlyFarthest) {
		// A ray parallel to the plane never meets it; callers asking for onlyFarthest still get
		// one value, 0.
		if (dir.z == 0) {
			return onlyFarthest ? new double[] { 0 } : new double[] {};
		}

		// Solves pos.z + t*dir.z = 0; t is negative when the plane lies behind the ray start.
		return new double[] { -pos.z / dir.z };
	}

	@Override
	public float getUnitScale() {
		return 1.0f;
	}

	@Override
	public Point3D getOrigin(Point3D pos) {
		// Returns the same instance, not a copy.
		return pos;
	}
}
