package com.renvinor.renderers.billboard;

import com.renvinor.components.CameraState;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws one layer. All methods run on the GL thread.
 */
public interface Renderer {

    /**
     * Brings GL resources in line with the layer's current visible content.
     */
    void update(GL10 gl);

    /**
     * Frees the GL resources of this renderer.
     */
    void release(GL10 gl);

    /**
     * False while the renderer still has pending work (fading, uploads) and wants more frames.
     */
    boolean isReady();

    /**
     * True if the layer is drawn in the pass that writes the depth buffer.
     */
    boolean usesDepthBuffer();

    void draw(GL10 gl, CameraState cameraState);
}
