package com.renvinor.renderers.billboard;

import com.renvinor.components.CameraState;
import com.renvinor.components.Point3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderers.quadtree.PickBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a vector layer, whose elements can be picked and carry labels.
 */
public interface ElementRenderer extends Renderer {

    /**
     * Draws the elements with their pick ids as colors.
     */
    void drawPicking(GL10 gl, CameraState cameraState, PickBuffer pickBuffer);

    /**
     * Returns the point the element's label is anchored to, or defaultPosition if the renderer
     * has none of its own.
     */
    Point3D getPosition(VectorElement element, CameraState cameraState, Point3D defaultPosition);
}
