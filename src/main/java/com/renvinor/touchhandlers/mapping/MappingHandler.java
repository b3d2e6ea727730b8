package com.renvinor.touchhandlers.mapping;

import android.view.ViewConfiguration;

import com.renvinor.components.Options;
import com.renvinor.touchhandlers.TouchHandler;

/**
 * Tells clicks, long clicks, double clicks and two-pointer clicks from drags. While active it
 * receives the raw pointer events; once a touch turns out to be a drag or a hold it hands the
 * touch back to the TouchHandler (singlePointer, dualPointer, longClick) and goes inactive. Its
 * thread fires the time-based decisions: a held pointer, and a click that waited in vain for a
 * second tap. Long, double and dual clicks are told apart only with Options' click type
 * detection; a single click waits for a second tap only when double click zooms in.
 */
public class MappingHandler extends Thread {
    private static final float MOVE_THRESHOLD = 12;
    private static final float DOUBLE_CLICK_DISTANCE = 60;

    private final TouchHandler touchHandler;
    private final Options options;
    private final long longClickTime = ViewConfiguration.getLongPressTimeout();
    private final long doubleClickTime = ViewConfiguration.getDoubleTapTimeout();

    private boolean stopped;
    private boolean active;
    private int pointerCount;
    private boolean dual;
    private long downTime;
    private float downX, downY;
    private float lastX, lastY;
    private long secondDownTime;
    private float secondX, secondY;

    /**
     * A tap ended at (clickX, clickY) and may still become the first half of a double click.
     */
    private boolean clickPending;
    private long clickTime;
    private float clickX, clickY;
    /**
     * The current touch is the second tap after a pending click.
     */
    private boolean secondTap;

    public MappingHandler(TouchHandler touchHandler, Options options) {
        super("MappingHandler");
        this.touchHandler = touchHandler;
        this.options = options;
        start();
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void activate() {
        active = true;
        pointerCount = 0;
        dual = false;
    }

    public synchronized void deactivate() {
        active = false;
        pointerCount = 0;
        clickPending = false;
        secondTap = false;
        notify();
    }

    /**
     * Ends the handler's thread and waits for it, so isAlive() is false afterwards.
     */
    public void shutdown() {
        synchronized (this) {
            stopped = true;
            notify();
        }
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized void onPointerDown(float x, float y) {
        long now = System.currentTimeMillis();
        if (clickPending && (Math.abs(x - clickX) > DOUBLE_CLICK_DISTANCE || Math.abs(y - clickY) > DOUBLE_CLICK_DISTANCE)) {
            clickPending = false;
            touchHandler.click(clickX, clickY);
        }
        secondTap = clickPending;
        clickPending = false;
        pointerCount = 1;
        dual = false;
        downTime = now;
        downX = lastX = x;
        downY = lastY = y;
        notify();
    }

    public synchronized void onPointerMove(float x, float y) {
        if (pointerCount == 0) {
            return;
        }
        lastX = x;
        lastY = y;
        if (Math.abs(x - downX) <= MOVE_THRESHOLD && Math.abs(y - downY) <= MOVE_THRESHOLD) {
            return;
        }
        if (dual) {
            boolean bothDown = pointerCount == 2;
            handOver();
            if (bothDown) {
                touchHandler.dualPointer(x, y, secondX, secondY);
            } else {
                touchHandler.singlePointer(x, y);
            }
        } else {
            handOver();
            touchHandler.singlePointer(downX, downY);
        }
    }

    public synchronized void onPointerUp() {
        if (pointerCount == 0) {
            return;
        }
        pointerCount--;
        if (dual) {
            if (pointerCount == 0 && System.currentTimeMillis() - secondDownTime < longClickTime) {
                touchHandler.dualClick();
            }
            return;
        }
        if (secondTap) {
            secondTap = false;
            touchHandler.doubleClick(downX, downY);
        } else if (options.isClickTypeDetection() && options.isDoubleClickZoomIn()) {
            clickPending = true;
            clickTime = System.currentTimeMillis();
            clickX = downX;
            clickY = downY;
            notify();
        } else {
            touchHandler.click(downX, downY);
        }
    }

    public synchronized void onSecondPointerDown(float x, float y) {
        if (pointerCount != 1) {
            return;
        }
        if (secondTap) {
            secondTap = false;
            touchHandler.click(clickX, clickY);
        }
        pointerCount = 2;
        dual = true;
        secondDownTime = System.currentTimeMillis();
        secondX = x;
        secondY = y;
        if (!options.isClickTypeDetection()) {
            handOver();
            touchHandler.dualPointer(lastX, lastY, x, y);
        }
        notify();
    }

    public synchronized void onSecondPointerUp() {
        if (pointerCount == 2) {
            pointerCount = 1;
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            while (!stopped) {
                long now = System.currentTimeMillis();
                long waitTime = 0;
                if (active && pointerCount > 0 && options.isClickTypeDetection()) {
                    long left = (dual ? secondDownTime : downTime) + longClickTime - now;
                    if (left <= 0) {
                        onHold();
                        continue;
                    }
                    waitTime = left;
                }
                if (clickPending) {
                    long left = clickTime + doubleClickTime - now;
                    if (left <= 0) {
                        clickPending = false;
                        touchHandler.click(clickX, clickY);
                        continue;
                    }
                    waitTime = waitTime == 0 ? left : Math.min(waitTime, left);
                }
                try {
                    wait(waitTime);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * The pointers stayed down without moving for the long click time.
     */
    private void onHold() {
        boolean wasDual = dual;
        boolean bothDown = pointerCount == 2;
        handOver();
        if (!wasDual) {
            touchHandler.longClick(downX, downY);
        } else if (bothDown) {
            touchHandler.dualPointer(lastX, lastY, secondX, secondY);
        } else {
            touchHandler.singlePointer(lastX, lastY);
        }
    }

    /**
     * Ends this handler's part in the current touch; a tap that waited for a second one is a
     * click after all.
     */
    private void handOver() {
        if (secondTap) {
            secondTap = false;
            touchHandler.click(clickX, clickY);
        }
        active = false;
        pointerCount = 0;
        dual = false;
    }
}
