/*
 * Turns Android touch events into camera moves on a map renderer: a one-finger pan, two-finger
 * tilt, rotate, zoom or combined rotate-and-zoom, plus tap, double-tap and long-press actions. A
 * small integer state machine in onTouchEvent sends each move to one gesture method. Two-finger
 * contact first enters an undecided state, where updateGesture classifies the motion from how far
 * each pointer has travelled. Each gesture method reads the camera position, focus point and up
 * vector under the renderer's general lock, maps screen points to world points, builds a transform
 * matrix through the render projection and writes the moved camera back with setLookAtParams. In
 * the ready state, touches go to a MappingHandler instead.
 */
package com.renvinor.touchhandlers;

import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Options;
import com.renvinor.components.Point3D;
import com.renvinor.components.Range;
import com.renvinor.components.Vector;
import com.renvinor.components.Vector3D;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.touchhandlers.mapping.MappingHandler;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Utils;

public class GestureTouchHandler implements TouchHandler {

    private static final float MAP_ISO_ZPLANE = 0.45f;

    /**
     * Replaced by onStartMapping when the current handler reports it is no longer alive, so
     * callers should not keep their own reference to it.
     */
    public MappingHandler mappingHandler;
    private final MapRenderer mapRenderer;
    private ProjectionStrategy renderSurface;
    private RenderProjection renderProjection;
    private Constraints constraints;
    private Options options;

    /**
     * World point between the two pointers, set only when updateGesture picks rotate or zoom and
     * not moved afterwards, so rotate pivots and zoom converges on the spot where the gesture
     * began.
     */
    private Point3D midPoint;
    /**
     * World points under the first and second pointer at the previous event; each gesture method
     * replaces them after moving the camera, so every event applies only the change since the last
     * one.
     */
    private Point3D anchorPos1, anchorPos2;
    /**
     * Screen positions used as the reference for movement deltas in updateGesture and tilt;
     * secondPointerPos is also the start of the first vector that updateGesture hands to
     * alignmentFactor.
     */
    private MutableMapPos firstPointerPos = new MutableMapPos();
    private MutableMapPos secondPointerPos = new MutableMapPos();
    /**
     * Screen vector from the first to the second pointer at the previous rotate or zoom event,
     * compared with the current one to switch between those two states.
     */
    private MutableVector dragVector = new MutableVector();

    /**
     * x and y hold the summed displacement of a pointer, z its summed path length; reset whenever
     * a two-pointer gesture starts.
     */
    private MutableVector firstMoveAccum = new MutableVector();
    private MutableVector secondMoveAccum = new MutableVector();

    /**
     * ACTION_DOWN in the ready state does not leave state 6; pan starts only through
     * singlePointer, which longClick calls, or through an outside caller.
     */
    private int gestureState = 6; // 0 == pan, 1 == unknown (includes zoom), 2 == tilt, 3 == rotate, 4 == zoom, 5 == zoom and rotate, 6 = ready
    /**
     * Set by a first-finger down from the ready state and cleared when a second finger lands or on
     * reset; it decides whether lifting the finger after a pan starts kinetic panning.
     */
    private boolean kineticPanning = false;
    
    /**
     * Caches the render surface and projection; reset must be called to pick up a new surface from
     * the renderer.
     */
    public GestureTouchHandler(MapRenderer mapRenderer, Components components) {
        this.mapRenderer = mapRenderer;
        this.renderSurface = mapRenderer.getRenderSurface();
        this.renderProjection = renderSurface.getRenderProjection();
        this.constraints = components.constraints;
        this.options = components.options;
        this.mappingHandler = new MappingHandler(this, options);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event lowers the priority of whichever thread delivers it.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        float x = e.getX();
        float y = e.getY();

        // getAction keeps the pointer-index bits, so the POINTER_2 cases match only when the
        // pointer at index 1 changes, while ACTION_POINTER_DOWN and ACTION_POINTER_UP match only
        // for index 0.
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                switch (gestureState) {
                    case 0:
                        // pan
                        pan(x, y);
                        break;
                    case 1:
                        // just two points, determine type later
                        updateGesture(x, y, getPointerX(e, 1), getPointerY(e, 1));
                        break;
                    case 2:
                        // tilt
                        tilt(x, y);
                        break;
                    case 3:
                        // rotate
                        rotate(x, y, getPointerX(e, 1), getPointerY(e, 1));
                        break;
                    case 4:
                        // zoom
                        zoom(x, y, getPointerX(e, 1), getPointerY(e, 1));
                        break;
                    case 5:
                        // zoom and rotate
                        rotateAndZoom(x, y, getPointerX(e, 1), getPointerY(e, 1));
                        break;
                    // In the ready state, moves reach only an active mapping handler; otherwise
                    // they are dropped.
                    case 6:
                        if(mappingHandler.isActive())
                        {
                        mappingHandler.onPointerMove(x, y);
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                switch (gestureState) {
                    case 0:
                        // total pan stop
                        if (kineticPanning) {
                            mapRenderer.startKineticPanning();
                        }
                        gestureState = 6;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // A cancel ends the whole touch stream, so a two-pointer gesture returns
                        // to ready, as a pan does, and the next touch starts afresh with its own
                        // anchors.
                        gestureState = 6;
                        break;
                    case 6:
                        // A cancel in the ready state ends the mapping handler's touch just as a
                        // lift would.
                        if(mappingHandler.isActive())
                        {
                            mappingHandler.onPointerUp();
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
               float x2 = getPointerX(e, 1);
                float y2 = getPointerY(e, 1);

                // A second finger ends any kinetic panning for this touch, so lifting later will
                // not fling the map.
                kineticPanning = false;
                mapRenderer.stopKineticRotation();
                switch (gestureState) {
                    case 0:
                        
                        // pan + second finger, determine type
                        firstMoveAccum.setCoords(0, 0, 0);
                        secondMoveAccum.setCoords(0, 0, 0);
                        firstPointerPos.setCoords(x, y, 0);
                        secondPointerPos.setCoords(x2, y2, 0);
                        gestureState = 1;
                        break;
                    // An active mapping handler takes the second pointer itself, and no
                    // two-pointer camera gesture begins.
                    case 6:
                        if(mappingHandler.isActive())
                        {
                        	mappingHandler.onSecondPointerDown(x2, y2);
                            break;
                        }
                        // start dual-pointer gesture
                        dualPointer(x, y, x2, y2);
                        break;
                }
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                switch (gestureState) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // second pointer released, continue panning with the first one
                        anchorPos1 = screenToWorld(x, y, MAP_ISO_ZPLANE);
                        gestureState = 0; // pan
                        mapRenderer.startKineticRotation();
                        break;
                    // The anchor left by the last rotateAndZoom call already lies under the first
                    // pointer, so it is kept as the pan anchor.
                    case 5:
                        gestureState = 0; // pan
                        mapRenderer.startKineticRotation();
                        break;
                    case 6:
                        if(mappingHandler.isActive())
                        {
                            mappingHandler.onSecondPointerUp();
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting the pointer at index 0 leaves the one at index 1; getPointerX clamps the
            // index, so on ACTION_UP with a single pointer it falls back to index 0.
            case MotionEvent.ACTION_POINTER_UP:
                switch (gestureState) {
                    case 0:
                        // total pan stop
                        if (kineticPanning) {
                            mapRenderer.startKineticPanning();
                        }
                        gestureState = 6;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // total stop of two-pointer gesture, start single-pointer gesture again
                        anchorPos1 = screenToWorld(getPointerX(e, 1), getPointerY(e, 1), MAP_ISO_ZPLANE);
                        gestureState = 0; // pan
                        mapRenderer.startKineticRotation();
                        break;
                    case 5:
                        // anchorPos2 was taken at the remaining finger's last position, so it
                        // becomes the pan anchor.
                        anchorPos1 = anchorPos2;
                        gestureState = 0; // pan
                        mapRenderer.startKineticRotation();
                        break;
                    case 6:
                        if(mappingHandler.isActive())
                        {
                            mappingHandler.onPointerUp();
                        }
                        
                        break;
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                switch (gestureState) {
                    // A second pointer seen while panning restarts classification with the second
                    // stored position at (0, 0), so its first delta is its whole distance from the
                    // origin; a pointer at (200, 500) adds 538.5 to its path length and passes
                    // both the 10 and 30 thresholds on the first move.
                    case 0:
                        firstMoveAccum.setCoords(0, 0, 0);
                        secondMoveAccum.setCoords(0, 0, 0);
                        firstPointerPos.setCoords(x, y, 0);
                        secondPointerPos.setCoords(0, 0, 0);
                        gestureState = 1;
                        break;
                    // The state stays 6, so moves go to the mapping handler, which is activated
                    // here if needed.
                    case 6:
                        kineticPanning = true;
                        mapRenderer.stopKineticPanning();
                        mapRenderer.stopKineticRotation();
                        if (!mappingHandler.isActive()) {
                            mappingHandler.activate();
                        }
                        mappingHandler.onPointerDown(x, y);
                        break;
                }
                break;
        }
        return true;
    }

    /**
     * Compares the directions of two 2D vectors.
     *
     * @param x1 First vector X
     * @param y1 First vector Y
     * @param x2 Second vector X
     * @param y2 Second vector Y
     * @return Comparison factor, 1 if either vector is zero
     */
    private float alignmentFactor(double x1, double y1, double x2, double y2) {

        if (x1 == 0 && y1 == 0 || x2 == 0 && y2 == 0) {
            return 1;
        }

        // Taking the absolute value makes opposite directions count the same as equal ones.
        double dot = Math.abs(x1 * x2 + y1 * y2);
        double len1 = x1 * x1 + y1 * y1;

        // Dividing by the first vector's squared length only gives the second vector's projection
        // on the first as a fraction of the first's length; (100,0) with (50,50) gives 0.5, with
        // (200,20) gives 2.
        double cos = dot / len1;

        // compute sin
        double sin = Math.abs(x1 * y2 - x2 * y1) / Math.sqrt(len1) / Math.sqrt(x2 * x2 + y2 * y2);

        // Continuing those examples: (50,50) has sine 0.707 and denominator max(1, -0.5) = 1,
        // giving 0.707; (200,20) has sine 0.0995 and denominator 1, giving 0.0995. A projection
        // ratio of exactly 1 makes the denominator 0, giving Infinity for a nonzero sine or NaN
        // when the vectors are parallel; NaN passes none of the callers' comparisons.
        return (float) (sin / Math.max(1 / cos - 1, cos - 1));
    }

    /**
     * Translates the camera by the vector from the world point now under the finger to the
     * previous anchor, so the grabbed point follows the finger.
     */
    private void pan(float x, float y) {
        mapRenderer.setGeneralLock(true);
        Point3D cameraPos;
        Point3D focusPos;
        Vector3D upVector;
        try {
            cameraPos = mapRenderer.getCameraPos();
            focusPos = mapRenderer.getFocusPoint();
            upVector = mapRenderer.getUpVector();
        } finally {
            mapRenderer.setGeneralLock(false);
        }

        Point3D pos1 = screenToWorld(x, y, MAP_ISO_ZPLANE);

        // screenToWorld can give null; the camera then stays put, but the anchor is still
        // refreshed below.
        if (pos1 != null && anchorPos1 != null) {
            double[] mat = computeTranslateMatrix(pos1, anchorPos1, 1.0);
            Point3D focusPos2 = GeomUtils.transform(focusPos, mat);
            Point3D cameraPos2 = GeomUtils.transform(cameraPos, mat);
            Vector3D upVector2 = GeomUtils.transform(upVector, mat);

            mapRenderer.setLookAtParams(cameraPos2.x, cameraPos2.y, cameraPos2.z, focusPos2.x, focusPos2.y, focusPos2.z, upVector2.x, upVector2.y, upVector2.z, true, false, false);
        }

        anchorPos1 = screenToWorld(x, y, MAP_ISO_ZPLANE);
    }

    /**
     * Called on each move while the state is undecided. It may set rotate, zoom, combined or tilt,
     * or leave the state at 1; it also sets up the anchors the chosen gesture needs.
     */
    private void updateGesture(float firstX, float firstY, float secondX, float secondY) {

        // pointers far apart vertically: zoom and rotate
        if (Math.abs(firstY - secondY) > 360.0f) {
            gestureState = 5;
        } else {
            // collect and check accumulated movement of both pointers to detect the gesture type
            double moveX1 = firstX - firstPointerPos.x;
            double moveY1 = firstY - firstPointerPos.y;
            firstMoveAccum.setCoords(firstMoveAccum.x + moveX1, firstMoveAccum.y + moveY1, firstMoveAccum.z + Math.sqrt(moveX1 * moveX1 + moveY1 * moveY1));

            double moveX2 = secondX - secondPointerPos.x;
            double moveY2 = secondY - secondPointerPos.y;
            secondMoveAccum.setCoords(secondMoveAccum.x + moveX2, secondMoveAccum.y + moveY2, secondMoveAccum.z + Math.sqrt(moveX2 * moveX2 + moveY2 * moveY2));

            // Once either pointer has travelled over 10 pixels, vertical sums with opposite signs,
            // or one sum of zero, select the combined gesture.
            if (firstMoveAccum.z > 10 || secondMoveAccum.z > 10) {
                // pointers moving in opposite vertical directions: zoom and rotate
                if (firstMoveAccum.y * secondMoveAccum.y <= 0) {
                    gestureState = 5;
                }
            }

            if (gestureState == 1) {
                // After 30 pixels of travel, a pointer whose summed movement lies within 45
                // degrees of horizontal (|cos| above 0.707) selects the combined gesture;
                // otherwise both moved mostly vertically together, which means tilt.
                if (firstMoveAccum.z > 30 || secondMoveAccum.z > 30) {
                    // mostly horizontal movement of either pointer: zoom and rotate, otherwise tilt
                    float cosMin = 0.707f;
                    float ratio1 = (float) (firstMoveAccum.x / firstMoveAccum.getLength2D());
                    if (Math.abs(ratio1) > cosMin) {
                        gestureState = 5;
                    } else {
                        float ratio2 = (float) (secondMoveAccum.x / secondMoveAccum.getLength2D());
                        if (Math.abs(ratio2) > cosMin) {
                            gestureState = 5;
                        } else {
                            // tilt
                            gestureState = 2;
                        }
                    }
                }
            }
        }

        // Outside general panning mode the combined gesture is split: the stored
        // pointer-to-pointer vector is compared with the current one, and a factor above 0.75
        // means rotate. The (100,0) against (50,50) case gives 0.707, so zoom.
        if (gestureState == 5 && !options.isGeneralPanningMode()) {
            float absAlignment = alignmentFactor(firstPointerPos.x - secondPointerPos.x, firstPointerPos.y - secondPointerPos.y, secondX - firstX, secondY - firstY);

            if (absAlignment > 0.75f) {
                // rotate
                gestureState = 3;
            } else {
                // zoom
                gestureState = 4;
            }
        }

        // Anchors are taken from the current positions so the first rotate or zoom step starts
        // from no change.
        switch (gestureState) {
            case 3:
            case 4:

                anchorPos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
                anchorPos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);
                midPoint = screenToWorld((firstX + secondX) * 0.5, (firstY + secondY) * 0.5, MAP_ISO_ZPLANE);
                dragVector.setCoords(secondX - firstX, secondY - firstY);
                break;
            case 5:
                // compute anchor positions
                anchorPos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
                anchorPos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);
                break;
            default:
                // Updating the stored positions here makes the next call add only new movement,
                // and gives tilt its starting reference.
                firstPointerPos.setCoords(firstX, firstY);
                secondPointerPos.setCoords(secondX, secondY);
                break;
        }
    }

    /**
     * Turns the camera about the axis through the focus point along the side vector; vertical
     * finger movement sets the angle, clamped to the tilt range.
     */
    private void tilt(float firstX, float firstY) {
        mapRenderer.setGeneralLock(true);
        Point3D cameraPos;
        Point3D focusPos;
        Vector3D upVector;
        float tilt;
        try {
            cameraPos = mapRenderer.getCameraPos();
            focusPos = mapRenderer.getFocusPoint();
            upVector = mapRenderer.getUpVector();
            tilt = mapRenderer.getTilt();
        } finally {
            mapRenderer.setGeneralLock(false);
        }

        // Side vector = view direction × up; when it is zero, rotationAroundAxis returns identity
        // and nothing changes.
        Vector3D sideVector = Vector3D.crossProduct(new Vector3D(cameraPos, focusPos), upVector);

        // tilt change from the vertical pointer movement
        float dtilt = (float) ((firstY - firstPointerPos.y) * 0.003490658476948738 * 57.295780181884766);
        Range tiltRange = constraints.getTiltRange();
        // Rotating by the clamped difference rather than dtilt stops at the limit; with tilt 30,
        // range [30, 90] and a 100-pixel upward drag, dtilt is -20, newTilt clamps to 30 and the
        // angle is 0.
        float newTilt = Utils.toRange(tilt + dtilt, tiltRange.min, tiltRange.max);

        double[] mat = rotationAroundAxis(focusPos, sideVector, newTilt - tilt);
        Point3D focusPos2 = GeomUtils.transform(focusPos, mat);
        Point3D cameraPos2 = GeomUtils.transform(cameraPos, mat);
        Vector3D upVector2 = GeomUtils.transform(upVector, mat);

        mapRenderer.setLookAtParams(cameraPos2.x, cameraPos2.y, cameraPos2.z, focusPos2.x, focusPos2.y, focusPos2.z, upVector2.x, upVector2.y, upVector2.z, false, true, true);

        firstPointerPos.setCoords(firstX, firstY);
    }

    /**
     * Rotates the camera around the fixed midPoint by the angle between the previous and current
     * world vectors joining the pointers.
     */
    private void rotate(float firstX, float firstY, float secondX, float secondY) {
        // check drag vector - if it is too different from initial drag direction, switch to zoom
        double dragX = dragVector.x;
        double dragY = dragVector.y;
        double dragCurX = secondX - firstX;
        double dragCurY = secondY - firstY;
        float dragAlignment = alignmentFactor(dragX, dragY, dragCurX, dragCurY);

        // Both methods use the same dragVector and pointer values, so a factor below 0.25 cannot
        // also exceed zoom's limit of 3, and the hand-off happens at most once per event.
        if (dragAlignment < 0.25f) {
            // zoom
            gestureState = 4;
            zoom(firstX, firstY, secondX, secondY);
            return;
        }

        mapRenderer.setGeneralLock(true);
        Point3D cameraPos;
        Point3D focusPos;
        Vector3D upVector;
        try {
            cameraPos = mapRenderer.getCameraPos();
            focusPos = mapRenderer.getFocusPoint();
            upVector = mapRenderer.getUpVector();
        } finally {
            mapRenderer.setGeneralLock(false);
        }

        Point3D pos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
        Point3D pos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);

        if (pos1 != null && pos2 != null && anchorPos1 != null && anchorPos2 != null && midPoint != null && constraints.isRotatable()) {
            Vector3D vecCur = new Vector3D(pos1, pos2);
            Vector3D vecPrev = new Vector3D(anchorPos1, anchorPos2);
            // Zero when the two pointers map to the same world point, which would make the
            // division below undefined.
            double sizesProd = vecCur.getLength() * vecPrev.getLength();
            if (sizesProd > 0) {
                // compute rotation, oriented by the local up vector
                Vector3D upLocalVec = GeomUtils.transform(new Vector3D(0,0,1), renderProjection.getLocalFrameMatrix(midPoint));
                Vector3D crossProd = Vector3D.crossProduct(vecCur, vecPrev);
                // The dot product is clamped to [-1, 1] so rounding cannot push acos to NaN.
                // vecCur holds the current pointer positions and vecPrev the stored anchors. The
                // sign comes from which side of the local up vector the turn lies on.
                double angle = Math.acos(Utils.toRange((vecCur.x * vecPrev.x + vecCur.y * vecPrev.y + vecCur.z * vecPrev.z) / sizesProd, -1, 1))
                        * -Math.signum(Vector3D.dotProduct(upLocalVec, crossProd));
                
                // rotate around the middle point between pointers
                double[] mat = rotationAroundPoint(midPoint, (float) angle * 57.29578f);
                Point3D focusPos2 = GeomUtils.transform(focusPos, mat);
                Point3D cameraPos2 = GeomUtils.transform(cameraPos, mat);
                Vector3D upVector2 = GeomUtils.transform(upVector, mat);

                mapRenderer.setLookAtParams(cameraPos2.x, cameraPos2.y, cameraPos2.z, focusPos2.x, focusPos2.y, focusPos2.z, upVector2.x, upVector2.y, upVector2.z, true, false, false);
            }
        }
        // Anchors are refreshed even when rotation was skipped by the null, size or rotatable
        // checks.
        anchorPos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
        anchorPos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);
        dragVector.setCoords(dragCurX, dragCurY);
    }

    /**
     * Scales the camera-to-focus distance by the ratio of previous to current pointer distance and
     * moves the focus toward midPoint, within the zoom range.
     */
    private void zoom(float firstX, float firstY, float secondX, float secondY) {
        double dragX = dragVector.x;
        double dragY = dragVector.y;
        double dragCurX = secondX - firstX;
        double dragCurY = secondY - firstY;
        double dragAlignment = alignmentFactor(dragX, dragY, dragCurX, dragCurY);
        // A large factor means the pointers turned more than they spread, so control passes to
        // rotate.
        if (dragAlignment > 3.0f) {
            // rotate
            gestureState = 3;
            rotate(firstX, firstY, secondX, secondY);
            return;
        }

        mapRenderer.setGeneralLock(true);
        Point3D cameraPos;
        Point3D focusPos;
        Vector3D upVector;
        float bestZoom0Distance;
        try {
            cameraPos = mapRenderer.getCameraPos();
            focusPos = mapRenderer.getFocusPoint();
            upVector = mapRenderer.getUpVector();
            bestZoom0Distance = mapRenderer.getBestZoom0Distance();
        } finally {
            mapRenderer.setGeneralLock(false);
        }

        Point3D pos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
        Point3D pos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);

        if (pos1 != null && pos2 != null && anchorPos1 != null && anchorPos2 != null && midPoint != null) {
            double distTwoPointers = renderProjection.getDistance(pos1, pos2);
            double prevDistTwoPointers = renderProjection.getDistance(anchorPos1, anchorPos2);

            Vector focusVec = new Vector(cameraPos.x - focusPos.x, cameraPos.y - focusPos.y, cameraPos.z - focusPos.z);
            double lenFocus = focusVec.getLength3D();
            if (lenFocus > 0 && distTwoPointers > 0 && prevDistTwoPointers > 0) {
                
                // scale by the change of pointer distance, limited by the zoom range
                double scaleFactor = prevDistTwoPointers / distTwoPointers;
                Range zoomRange = constraints.getZoomRange();
                // Distance limits are bestZoom0Distance halved per zoom level: with 1000 and range
                // [0, 18], maxDist is 1000. A lenFocus of 800 with scale 2 would reach 1600, so
                // scale becomes 1.25.
                double maxDist = bestZoom0Distance / (float) Math.pow(2, zoomRange.min);
                double proportionalDist = lenFocus * scaleFactor;
                if (proportionalDist > maxDist) {
                    scaleFactor = maxDist / lenFocus;
                } else {
                    double minDist = bestZoom0Distance / (float) Math.pow(2, zoomRange.max);
                    if (proportionalDist < minDist) {
                        scaleFactor = minDist / lenFocus;
                    }
                }
                
                // translate focus to midPoint and compute camerapos and up vector
                double[] mat = computeTranslateMatrix(focusPos, midPoint, 1.0 - scaleFactor);
                Point3D focusPos2 = GeomUtils.transform(focusPos, mat);
                Point3D cameraPos2 = GeomUtils.transform(cameraPos, mat);
                Vector3D upVector2 = GeomUtils.transform(upVector, mat);

                // now proportional zoom of the camera towards the new focus point
                Point3D cameraPos3 = new Point3D(
                        focusPos2.x + scaleFactor * (cameraPos2.x - focusPos2.x), 
                        focusPos2.y + scaleFactor * (cameraPos2.y - focusPos2.y), 
                        focusPos2.z + scaleFactor * (cameraPos2.z - focusPos2.z));

                mapRenderer.setLookAtParams(cameraPos3.x, cameraPos3.y, cameraPos3.z, focusPos2.x, focusPos2.y, focusPos2.z, upVector2.x, upVector2.y, upVector2.z, false, false, true);
            }
        }
        anchorPos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
        anchorPos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);
        dragVector.setCoords(dragCurX, dragCurY);
    }

    /**
     * Applies pan, then rotation about the first anchor, then zoom toward it, composing all three
     * on one camera copy before a single setLookAtParams.
     */
    private void rotateAndZoom(float firstX, float firstY, float secondX, float secondY) {
        mapRenderer.setGeneralLock(true);
        Point3D cameraPos;
        Point3D focusPos;
        Vector3D upVector;
        float bestZoom0Distance;
        try {
            cameraPos = mapRenderer.getCameraPos();
            focusPos = mapRenderer.getFocusPoint();
            upVector = mapRenderer.getUpVector();
            bestZoom0Distance = mapRenderer.getBestZoom0Distance();
        } finally {
            mapRenderer.setGeneralLock(false);
        }

        Point3D pos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
        Point3D pos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);

        if (pos1 != null && pos2 != null && anchorPos1 != null && anchorPos2 != null) {
            
            // pan first to cancel translate part of transformation
            double[] mat = computeTranslateMatrix(pos1, anchorPos1, 1.0);
            Point3D focusPos2 = GeomUtils.transform(focusPos, mat);
            Point3D cameraPos2 = GeomUtils.transform(cameraPos, mat);
            Vector3D upVector2 = GeomUtils.transform(upVector, mat);

            if (constraints.isRotatable()) {
                // now compute rotation
                Vector3D vecCur = new Vector3D(pos1, pos2);
                Vector3D vecPrev = new Vector3D(anchorPos1, anchorPos2);
                double sizesProd = vecCur.getLength() * vecPrev.getLength();
                if (sizesProd > 0) {
                    // compute rotation, oriented by the local up vector
                    Vector3D upLocalVec = GeomUtils.transform(new Vector3D(0,0,1), renderProjection.getLocalFrameMatrix(anchorPos1));
                    Vector3D crossProd = Vector3D.crossProduct(vecCur, vecPrev);
                    double angle = Math.acos(Utils.toRange((vecCur.x * vecPrev.x + vecCur.y * vecPrev.y + vecCur.z * vecPrev.z) / sizesProd, -1, 1))
                            * -Math.signum(Vector3D.dotProduct(upLocalVec, crossProd));
                    
                    // rotate around the first anchor point
                    double[] mat2 = rotationAroundPoint(anchorPos1, (float) angle * 57.29578f);
                    focusPos2 = GeomUtils.transform(focusPos2, mat2);
                    cameraPos2 = GeomUtils.transform(cameraPos2, mat2);
                    upVector2 = GeomUtils.transform(upVector2, mat2);
                }
            }
            
            // Distances come from the untransformed points, as in zoom.
            double distTwoPointers = renderProjection.getDistance(pos1, pos2);
            double prevDistTwoPointers = renderProjection.getDistance(anchorPos1, anchorPos2);

            Vector focusVec = new Vector(cameraPos2.x - focusPos2.x, cameraPos2.y - focusPos2.y, cameraPos2.z - focusPos2.z);
            double lenFocus = focusVec.getLength3D();
            if (lenFocus > 0 && distTwoPointers > 0 && prevDistTwoPointers > 0) {

                
                // scale by the change of pointer distance, limited by the zoom range
                double scaleFactor = prevDistTwoPointers / distTwoPointers;
                Range zoomRange = constraints.getZoomRange();
                double maxDist = bestZoom0Distance / (float) Math.pow(2, zoomRange.min);
                double proportionalDist = lenFocus * scaleFactor;
                if (proportionalDist > maxDist) {
                    scaleFactor = maxDist / lenFocus;
                } else {
                    double minDist = bestZoom0Distance / (float) Math.pow(2, zoomRange.max);
                    if (proportionalDist < minDist) {
                        scaleFactor = minDist / lenFocus;
                    }
                }
                
                // translate focus towards the anchor point and compute camerapos and up vector
                mat = computeTranslateMatrix(focusPos2, anchorPos1, 1.0 - scaleFactor);
                focusPos2 = GeomUtils.transform(focusPos2, mat);
                Point3D cameraPos3 = GeomUtils.transform(cameraPos2, mat);
                upVector2 = GeomUtils.transform(upVector2, mat);

                // now proportional zoom of the camera towards the new focus point
                cameraPos2 = new Point3D(
                        focusPos2.x + scaleFactor * (cameraPos3.x - focusPos2.x), 
                        focusPos2.y + scaleFactor * (cameraPos3.y - focusPos2.y), 
                        focusPos2.z + scaleFactor * (cameraPos3.z - focusPos2.z));
            }

            // Runs even when the zoom block was skipped, so pan and rotation still take effect.
            mapRenderer.setLookAtParams(cameraPos2.x, cameraPos2.y, cameraPos2.z, focusPos2.x, focusPos2.y, focusPos2.z, upVector2.x, upVector2.y, upVector2.z, true, true, true);
        }

        anchorPos1 = screenToWorld(firstX, firstY, MAP_ISO_ZPLANE);
        anchorPos2 = screenToWorld(secondX, secondY, MAP_ISO_ZPLANE);
    }


    private Point3D screenToWorld(double x, double y, float zOffset) {
        // zOffset is not used
        return mapRenderer.screenToWorld(x, y, false);
    }

    private double[] computeTranslateMatrix(Point3D from, Point3D to, double factor) {
        return renderProjection.getTranslateMatrix(from, to, factor);
    }

    /**
     * Builds translate(-pt), then rotate about the surface normal at the point, and returns their
     * product with pt added back. The pivot is the point projected onto the render surface.
     */
    private double[] rotationAroundPoint(Point3D point, float angle) {
        Point3D pt = renderSurface.projectToSurface(point);

        double[] fullMat = new double[16];
        Matrix.setTranslateM(fullMat, -pt.x, -pt.y, -pt.z);
        
        Vector3D normal = renderProjection.getNormal(point);
        double[] mat2 = new double[16];
        Matrix.setRotationM(mat2, normal.x, normal.y, normal.z, angle);

        double[] fullMat2 = new double[16];
        Matrix.multiplyMM(fullMat2, 0, mat2, 0, fullMat, 0);

        // Indices 12 to 14 hold the translation column in this column-major layout; with an affine
        // bottom row, adding pt equals multiplying by translate(+pt) on the left.
        fullMat2[12] += pt.x;
        fullMat2[13] += pt.y;
        fullMat2[14] += pt.z;
        return fullMat2;
    }

    /**
     * Same construction as rotationAroundPoint, but about an arbitrary axis through a point; a
     * zero-length axis yields identity.
     */
    private double[] rotationAroundAxis(Point3D point, Vector3D axis, float angle) {
        double axisLen = axis.getLength();
        if (axisLen == 0) {
            double[] mat = new double[16];
            Matrix.setIdentityM(mat, 0);
            return mat;
        } else {

            double[] fullMat = new double[16];
            Matrix.setTranslateM(fullMat, -point.x, -point.y, -point.z);

            double[] mat2 = new double[16];
            // The axis is normalised here, so callers may pass any nonzero length.
            Matrix.setRotationM(mat2, axis.x / axisLen, axis.y / axisLen, axis.z / axisLen, angle);

            double[] fullMat2 = new double[16];
            Matrix.multiplyMM(fullMat2, 0, mat2, 0, fullMat, 0);

            fullMat2[12] += point.x;
            fullMat2[13] += point.y;
            fullMat2[14] += point.z;
            return fullMat2;
        }
    }

    /**
     * Returns the coordinate of the given pointer, or of the last available pointer if there are fewer pointers.
     */
    private static float getPointerX(MotionEvent motionEvent, int pointerIndex) {
        return motionEvent.getX(Math.min(pointerIndex, motionEvent.getPointerCount() - 1));
    }

    private static float getPointerY(MotionEvent motionEvent, int pointerIndex) {
        return motionEvent.getY(Math.min(pointerIndex, motionEvent.getPointerCount() - 1));
    }

    @Override
    public void click(float x, float y) {
        mapRenderer.click(x, y);
    }

    /**
     * The long press also enters pan, anchored where it happened, so the held finger can drag the
     * map at once.
     */
    @Override
    public void longClick(float x, float y) {
        mapRenderer.longClick(x, y);
        singlePointer(x, y);
    }

    /**
     * When enabled, zooms in one level and animates the focus to the tapped world point over 300;
     * a tap that maps to no world point does nothing.
     */
    @Override
    public void doubleClick(float x, float y) {
        if (options.isDoubleClickZoomIn()) {
            Point3D clickPos = mapRenderer.screenToWorld(x, y, false);
            if (clickPos != null) {
                mapRenderer.zoom(1, 300);
                mapRenderer.setFocusPoint(clickPos.x, clickPos.y, clickPos.z, 300, false);
            }
        }
    }

    @Override
    public void dualClick() {
        if (options.isDualClickZoomOut()) {
            mapRenderer.zoom(-1, 300);
        }
    }

    /**
     * The one way into pan from outside onTouchEvent; the anchor must be set before the first pan
     * move.
     */
    @Override
    public void singlePointer(float x, float y) {
        anchorPos1 = screenToWorld(x, y, MAP_ISO_ZPLANE);
        gestureState = 0; // pan
    }

    /**
     * Shares its setup with the ACTION_POINTER_2_DOWN handling in pan, leaving classification to
     * updateGesture.
     */
    @Override
    public void dualPointer(float x1, float y1, float x2, float y2) {
    	firstMoveAccum.setCoords(0, 0, 0);
        secondMoveAccum.setCoords(0, 0, 0);
        firstPointerPos.setCoords(x1, y1, 0);
        secondPointerPos.setCoords(x2, y2, 0);
        gestureState = 1;
    }

    /**
     * Refreshes the cached surface and projection, which the gesture methods use for every
     * transform, then returns to the ready state.
     */
    @Override
    public void reset() {
        renderSurface = mapRenderer.getRenderSurface();
        renderProjection = renderSurface.getRenderProjection();
        gestureState = 6;
        kineticPanning = false;
    }

    @Override
    public void onStartMapping() {
        if (mappingHandler.isAlive() == false) {
            mappingHandler = new MappingHandler(this, options);
        }
    }

    /**
     * onStartMapping later replaces this handler if it then reports that it is not alive.
     */
    @Override
    public void onStopMapping() {
        mappingHandler.deactivate();

        mappingHandler.shutdown();
    }
}
