package com.renvinor.components;

import com.renvinor.renderprojections.RenderProjection;

/**
 * What a vector layer needs to cull its elements: the visible area in internal coordinates and
 * the camera it was computed for.
 */
public class CullState {
    public final Envelope envelope;
    public final CameraState camera;
    public final RenderProjection renderProjection;
    /**
     * Whole zoom level of the camera, used to pick element styles.
     */
    public final int zoom;

    public CullState(Envelope envelope, CameraState camera, RenderProjection renderProjection) {
        this.envelope = envelope;
        this.camera = camera;
        this.renderProjection = renderProjection;
        // The small bias absorbs float error, so 14.9995 counts as zoom 15.
        this.zoom = (int) (camera.zoom + 0.001f);
    }
}
