/*
 * Builds the float 4x4 matrix that places one billboard's unit quad in the camera's view space,
 * and reports whether the billboard faces the camera. The quad is scaled to its texture size
 * divided by camera.zoomPow2 and shifted by its anchor and 2D offset. It is then oriented by
 * style.orientation, moved to its position plus offset3DZ along the local normal, and finally
 * multiplied by the camera model-view matrix. Both static methods share three scratch matrices,
 * which is why they are synchronized on the class.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.components.CameraState;
import com.renvinor.components.Point3D;
import com.renvinor.geometry.BillBoard;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.utils.Matrix;

public abstract class BillBoardRenderer implements ElementRenderer {
	protected final RenderProjection projection;
	
	/**
	 * Column-major scratch matrices, with the translation in entries 12 to 14; every call
	 * overwrites them, so nothing may be kept in them between calls.
	 */
	private static final double[] mvMatrix = new double[16];
	private static final double[] rotationMatrix = new double[16];
	private static final double[] tempMatrix = new double[16];

	protected BillBoardRenderer(RenderProjection projection) {
		this.projection = projection;
	}


	public synchronized static boolean prepareBillBoard(BillBoard billBoard, BillBoardStyle style,
			CameraState camera, boolean hudSpace, float[] outputMatrix) {
		return prepareBillBoardMatrices(billBoard, style, camera, billBoard.getInternalState().pos, 
				billBoard.getInternalState().localFrameMatrix, billBoard.getInternalState().rotationDeg + (hudSpace ? 180 : 0), hudSpace, outputMatrix);
	}

	public synchronized static boolean prepareBillBoardMatrices(BillBoard billBoard, BillBoardStyle style, CameraState camera, 
			Point3D position, double[] localFrameMatrix, float rotationDeg, boolean hudSpace, float[] outputMatrix) {
		
		float textureWidth = billBoard.getInternalState().getTextureWidth();
		float textureHeight = billBoard.getInternalState().getTextureHeight();


		// Example: texture width 64 and zoomPow2 2 give an x scale of 32; anchorX 1 with no 2D
		// offset sets entry 12 to 16, so the quad's x range -0.5..0.5 maps to 0..32.
		mvMatrix[0] = textureWidth / camera.zoomPow2;
		mvMatrix[1] = 0;
		mvMatrix[2] = 0;
		mvMatrix[3] = 0;
		mvMatrix[4] = 0;
		mvMatrix[5] = textureHeight / camera.zoomPow2;
		mvMatrix[6] = 0;
		mvMatrix[7] = 0;
		mvMatrix[8] = 0;
		mvMatrix[9] = 0;
		mvMatrix[10] = 1;
		mvMatrix[11] = 0;
		mvMatrix[12] = (textureWidth * 0.5f * style.anchorX + style.offset2DX) / camera.zoomPow2;
		mvMatrix[13] = (textureHeight * 0.5f * (hudSpace ? -style.anchorY : style.anchorY)  + style.offset2DY) / camera.zoomPow2;
		mvMatrix[14] = 0;
		mvMatrix[15] = 1;

		
				
		Point3D cameraPos = camera.cameraPos;
		// Entries 8 to 10 are the local frame's normal, and visible means the vector from the
		// camera to the billboard points against it. The matrix is still built when this is false.
		boolean visible = localFrameMatrix[8]  * (position.x - cameraPos.x) + localFrameMatrix[9]  * (position.y - cameraPos.y) + localFrameMatrix[10] * (position.z - cameraPos.z) < 0;

		float totalRotation = -rotationDeg;
		
		// Orientation 0 turns the quad towards the camera through the inverse view matrix.
		// Orientation 1 lays it in the local plane and turns it about the normal by an angle taken
		// from the camera up vector. Orientation 2 lays it in the local plane with only the given
		// rotation. Any other value adds no orientation.
		switch (style.orientation) {
		case 0:
			if (totalRotation != 0) {
				Matrix.setRotationM(rotationMatrix, 0, 0, 1, totalRotation);
				Matrix.multiplyMM(tempMatrix, 0, rotationMatrix, 0, mvMatrix, 0);
				Matrix.copyM(mvMatrix, 0, tempMatrix, 0);
			}
			Matrix.multiplyMM(tempMatrix, 0, camera.invViewMatrix, 0, mvMatrix, 0);
			Matrix.copyM(mvMatrix, 0, tempMatrix, 0);
			break;
		case 1:
			double dot = localFrameMatrix[0] * camera.upVector.x + localFrameMatrix[1] * camera.upVector.y + localFrameMatrix[2] * camera.upVector.z;
			double dotT = localFrameMatrix[4] * camera.upVector.x + localFrameMatrix[5] * camera.upVector.y + localFrameMatrix[6] * camera.upVector.z;
			// dot and dotT are the camera up vector's components along local x and y, and atan2
			// times 180/pi gives its in-plane angle in degrees. Example: an up vector along local
			// y gives 90, so rot is 0.
			float rot = 90 - (float) Math.atan2(dotT, dot) * 57.2957795f;
			Matrix.setRotationM(rotationMatrix, localFrameMatrix[8],  localFrameMatrix[9],  localFrameMatrix[10],  rot + totalRotation);
			Matrix.multiplyMM(tempMatrix, 0, localFrameMatrix, 0, mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, rotationMatrix, 0, tempMatrix, 0);
			break;
		case 2:
			Matrix.setRotationM(rotationMatrix, 0, 0, 1, totalRotation);
			Matrix.multiplyMM(tempMatrix, 0, rotationMatrix, 0, mvMatrix, 0);
			Matrix.multiplyMM(mvMatrix, 0, localFrameMatrix, 0, tempMatrix, 0);
			break;
		}
			

		mvMatrix[12] += position.x + style.offset3DZ * localFrameMatrix[8];
		mvMatrix[13] += position.y + style.offset3DZ * localFrameMatrix[9];
		mvMatrix[14] += position.z + style.offset3DZ * localFrameMatrix[10];
		
		
		Matrix.multiplyMM(tempMatrix, 0, camera.modelviewMatrix, 0, mvMatrix, 0);
		Matrix.doubleToFloatM(outputMatrix, 0, tempMatrix, 0);


		if (style.orientation == 0) {
			// clear composite view matrix local orientation, billboard should be always in view X and Y direction
			outputMatrix[6] = 0;
			outputMatrix[2] = 0;
		}
		return visible;
	}

}
