package com.renvinor.ui;

import com.renvinor.geometry.VectorElement;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Callbacks from the map. The GL callbacks run on the GL thread, the click callbacks on the GL
 * thread after picking, and the background task callbacks on worker threads. Click positions are
 * in the base projection.
 */
public interface MapListener {
    void onBackgroundTaskStartedInternal();

    void onBackgroundTaskFinishedInternal();

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    /**
     * Called after the layers that do not use the depth buffer are drawn, with the view matrix
     * loaded.
     */
    void onDrawFrameBefore3D(GL10 gl, float zoomPow2);

    /**
     * Called after all layers are drawn, with the view matrix loaded.
     */
    void onDrawFrameAfter3D(GL10 gl, float zoomPow2);

    void onMapMovedInternal();

    void onMapClickedInternal(double x, double y, boolean longClick);

    void onVectorElementClickedInternal(VectorElement element, double x, double y, boolean longClick);

    void onLabelClickedInternal(VectorElement element, boolean longClick);

    /**
     * Decides whether a click on an element that has a label shows the label.
     */
    boolean showLabelOnVectorElementClick(VectorElement element, boolean longClick);
}
