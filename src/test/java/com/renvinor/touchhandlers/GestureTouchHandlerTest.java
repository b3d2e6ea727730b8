package com.renvinor.touchhandlers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.renvinor.components.Components;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Touch streams as Android delivers them to the map: the handler first lets its mapping handler
 * tell a click from a drag, then takes over the gesture.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTouchHandlerTest {

    @Test
    public void aTouchAfterACancelledTwoFingerGestureStartsAfresh() {
        Components components = new Components();
        GestureTouchHandler handler = new GestureTouchHandler(components.mapRenderers.getMapRenderer(), components);
        try {
            handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
            handler.onTouchEvent(event(MotionEvent.ACTION_POINTER_2_DOWN, 100, 100, 200, 200));
            handler.onTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 60, 260, 260));
            assertFalse(handler.mappingHandler.isActive());

            // A parent view takes the stream over, then the user touches the map again.
            handler.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 60, 60, 260, 260));
            handler.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
            assertTrue(handler.mappingHandler.isActive());
        } finally {
            handler.mappingHandler.shutdown();
        }
    }

    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
