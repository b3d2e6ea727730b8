package com.renvinor.ui;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.TextureInfo;

/**
 * Label shown above a selected vector element. The renderer draws the label texture centred on
 * the element's screen x and above its screen y, in screen pixels.
 */
public interface Label {
    /**
     * Returns true when the label content changed and must be drawn again.
     */
    boolean isDirty();

    /**
     * Draws the label. The texture width and height are in screen pixels.
     */
    TextureInfo drawMarkerLabel();

    /**
     * Returns the opacity of the drawn label, 0..1.
     */
    float getMarkerLabelAlpha();

    /**
     * Called when the label is shown at the given screen position (origin at bottom-left).
     */
    void onShow(GLSurfaceView view, float x, float y);

    /**
     * Called when the label is hidden.
     */
    void onHide(GLSurfaceView view);

    /**
     * Gives the label the first chance to consume a touch while it is shown.
     *
     * @return true if the label consumed the event
     */
    boolean onTouchEvent(MotionEvent event);
}
