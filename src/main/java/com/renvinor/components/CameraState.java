/*
 * Immutable snapshot of a camera: it keeps the position, focus point, up vector, rotation, tilt
 * and zoom, and at construction derives a frustum, a combined modelview-projection matrix and a
 * rotation-only inverse view matrix from the given matrices. The modelview and projection arrays
 * are stored by reference, so later writes to them would show through this snapshot but would not
 * refresh the derived matrices.
 */
package com.renvinor.components;

import com.renvinor.utils.Frustum;
import com.renvinor.utils.Matrix;

public class CameraState {
	public final Point3D cameraPos, focusPoint;
	public final Vector3D upVector;
	public final Frustum frustum;
	public final double[] modelviewMatrix, modelviewProjectionMatrix, invViewMatrix;
	public final float[] projectionMatrix;
	public final float rotationDeg, tiltDeg, zoom, zoomPow2;

	public CameraState(Point3D cameraPos, Point3D focusPoint, Vector3D upVector, double[] modelviewMatrix, float[] projectionMatrix, float rotationDeg, float tiltDeg, float zoom) {
		this.cameraPos = cameraPos;
		this.focusPoint = focusPoint;
		this.upVector = upVector;
		
		this.frustum = new Frustum(projectionMatrix, modelviewMatrix);
		this.modelviewMatrix = modelviewMatrix;
		this.projectionMatrix = projectionMatrix;
		// Convert projection matrix from float to double
		double[] projectionMatrixD = new double[16];
		Matrix.floatToDoubleM(projectionMatrixD, 0, projectionMatrix, 0);		
		// Multiply it with modelview
		this.modelviewProjectionMatrix = new double[16];
		// The projection is on the left, so a point is transformed by the modelview first and then
		// projected.
		Matrix.multiplyMM(modelviewProjectionMatrix, 0, projectionMatrixD, 0, modelviewMatrix, 0);
		// Invert modelview matrix and remove the translation part
		this.invViewMatrix = new double[16];
		Matrix.invertM(this.invViewMatrix, 0, modelviewMatrix, 0);
		// In this 16-element layout, indices 12 to 14 carry the translation that is zeroed here.
		this.invViewMatrix[14] = 0;
		this.invViewMatrix[13] = 0;
		this.invViewMatrix[12] = 0;
		// Other parameters
		this.rotationDeg = rotationDeg;
		this.tiltDeg = tiltDeg;
		this.zoom = zoom;
		// The zoom level as a scale factor: zoom 3 gives 2^3 = 8, and zoom 0 gives 1.
		this.zoomPow2 = (float) Math.pow(2.0, zoom);
	}
	

}
