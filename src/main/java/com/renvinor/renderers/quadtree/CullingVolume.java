package com.renvinor.renderers.quadtree;

import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.Utils;

/**
 * Culling volume of a single loading/culling tile
 * Contains a boundingbox and cone for quick culling
 */
public class CullingVolume {
	/** Boundingbox minimum x coordinate */
	public final double minX;

	/** Boundingbox minimum y coordinate */
	public final double minY;

	/** Boundingbox minimum z coordinate */
	public final double minZ;

	/** Boundingbox maximum x coordinate */
	public final double maxX;

	/** Boundingbox maximum y coordinate */
	public final double maxY;

	/** Boundingbox maximum z coordinate */
	public final double maxZ;

	/** Cone position */
	public final Point3D center;

	/** Cone normal */
	public final Vector3D normal;

	/** Cone angle */
	public final float coneAngle;

	/**
	 * Create a new culling volume
	 * @param minX boundingbox minimum x coordinate
	 * @param minY boundingbox minimum y coordinate
	 * @param minZ boundingbox minimum z coordinate
	 * @param maxX boundingbox maximum x coordinate
	 * @param maxY boundingbox maximum y coordinate
	 * @param maxZ boundingbox maximum z coordinate
	 * @param center cone position
	 * @param normal cone normal
	 * @param coneAngle cone angle
	 */
	public CullingVolume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, Point3D center, Vector3D normal, float coneAngle) {
		// Fields are stored as given; no check that min is below max.
		this.minX = minX;
		this.minY = minY;
		this.minZ = minZ;
		this.maxX = maxX;
		this.maxY = maxY;
		this.maxZ = maxZ;
		this.center = center;
		this.normal = normal;
		this.coneAngle = coneAngle;
	}
	
	/**
	 * Check if the culling volume is visible from specified camara setup
	 * @param frustum culling frustum
	 * @param cameraPos camera position
	 * @return true if the culling volume is potentially visible
	 */
	public boolean isVisible(Frustum frustum, Point3D cameraPos) {
		// 0: the boundingbox does not intersect the frustum
		if (frustum.cuboidIntersects(minX, minY, minZ, maxX, maxY, maxZ) == 0) {
			return false;
		}
		
		// Vector from the camera to the cone position; its length dl divides the dot product
		// below, giving the cosine of the angle between the cone normal and the direction back to
		// the camera.
		double dx = center.x - cameraPos.x;
		double dy = center.y - cameraPos.y;
		double dz = center.z - cameraPos.z;
		double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
		double normalAngle = -(dx * normal.x + dy * normal.y + dz * normal.z) / dl;
		// Clamped because rounding can push the cosine just past ±1, where acos returns NaN. With
		// coneAngle 0 the tile is kept only while that angle is at most 90 degrees.
		if (Math.acos(Utils.toRange(normalAngle, -1.0, 1.0)) > coneAngle + Math.PI / 2) {
			return false;
		}
		return true;
	}
}
