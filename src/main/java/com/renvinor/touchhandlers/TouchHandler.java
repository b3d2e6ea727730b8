package com.renvinor.touchhandlers;

import android.view.MotionEvent;

/**
 * Turns touch events into map actions. The click and pointer callbacks come from the
 * MappingHandler once it knows what kind of touch it saw.
 */
public interface TouchHandler {

    boolean onTouchEvent(MotionEvent event);

    void click(float x, float y);

    void longClick(float x, float y);

    void doubleClick(float x, float y);

    /**
     * Two pointers tapped together.
     */
    void dualClick();

    /**
     * A single pointer, first pressed at (x, y), starts a drag.
     */
    void singlePointer(float x, float y);

    /**
     * Two pointers start a gesture.
     */
    void dualPointer(float x1, float y1, float x2, float y2);

    /**
     * Drops any gesture in progress.
     */
    void reset();

    void onStartMapping();

    void onStopMapping();
}
