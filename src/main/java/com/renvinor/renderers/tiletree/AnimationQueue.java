/*
 * Animates the renderer's tilt, zoom, rotation and focus point over time. Each enqueue builds an
 * Animation that reads its start from the renderer and replaces any queued animation of the same
 * type group. update is meant to run once per frame: it applies the eased progress of every queued
 * animation and drops finished ones. finish jumps every queued animation to its end. Every public
 * method synchronizes on the queue, so calls from different threads don't interleave on the list.
 */
package com.renvinor.renderers.tiletree;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvinor.components.Point3D;
import com.renvinor.log.Log;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.utils.GeomUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class AnimationQueue {

    private final MapRenderer renderer;
    /**
     * Each enqueue first removes every animation of the same type group, so the list holds at most
     * one animation per group.
     */
    private final List<Animation> animations = new LinkedList<Animation>();
    /**
     * Eases progress in and out, so a value changes slowly near both ends of the duration and
     * fastest in the middle.
     */
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    

    public AnimationQueue(MapRenderer renderer) {
        this.renderer = renderer;
    }

    public synchronized void enqueue(int type, int durationMs, float endValue) {
        Animation newAnimation = new Animation(type, durationMs, endValue);
        ListIterator<Animation> it = animations.listIterator();
        while (it.hasNext()) {
            Animation oldAnimation = it.next();
            if (sameAnimationType(type, oldAnimation.type)) {
                // When an animation is replaced, the duration is rescaled to keep the replaced
                // animation's speed and clamped to 1..2*durationMs. If both distances are 0 the
                // ratio is NaN, which casts to 0 and is then raised to 1 ms.
                float speed = Math.abs(oldAnimation.endValue - oldAnimation.startValue) / (oldAnimation.endTime - oldAnimation.startTime);
                // Example: an old zoom from 10 to 14 over 400 ms moves 0.01 per ms, so a new zoom
                // covering 2 gets 200 ms. If the old animation had zero length and the new one
                // doesn't, speed is 0, the quotient is infinite and the cast gives
                // Integer.MAX_VALUE, so the cap applies.
                int adjustedDurationMs = (int) (Math.abs(newAnimation.endValue - newAnimation.startValue) / speed);
                adjustedDurationMs = Math.max(1, Math.min(durationMs * 2, adjustedDurationMs));
                // Rebuilt because the fields are final; the start time and start value are sampled
                // again.
                newAnimation = new Animation(type, adjustedDurationMs, endValue);
                it.remove();
            }
        }
        animations.add(newAnimation);
        renderer.requestRenderView();
    }

    /**
     * Same as the scalar overload, but speed is measured with the render projection's distance
     * between points.
     */
    public synchronized void enqueue(int type, int durationMs, Point3D endPoint) {
        Animation newAnimation = new Animation(type, durationMs, endPoint);
        ListIterator<Animation> it = animations.listIterator();
        while (it.hasNext()) {
            Animation oldAnimation = it.next();
            if (sameAnimationType(type, oldAnimation.type)) {
                float speed = (float) renderer.getRenderSurface().getRenderProjection().getDistance(oldAnimation.startPoint, oldAnimation.endPoint) / (oldAnimation.endTime - oldAnimation.startTime);
                int adjustedDurationMs = (int) ((float) renderer.getRenderSurface().getRenderProjection().getDistance(newAnimation.startPoint, endPoint) / speed);
                adjustedDurationMs = Math.max(1, Math.min(durationMs * 2, adjustedDurationMs));
                newAnimation = new Animation(type, adjustedDurationMs, endPoint);
                it.remove();
            }
        }
        animations.add(newAnimation);
        renderer.requestRenderView();
    }

    /**
     * Removes matches without applying them, so the renderer keeps the value the last update set;
     * either move type cancels both.
     */
    public synchronized void cancelType(int type) {
        ListIterator<Animation> it = animations.listIterator();
        while (it.hasNext()) {
            Animation animation = it.next();
            if (sameAnimationType(type, animation.type)) {
                it.remove();
            }
        }
    }

    public synchronized void update() {
        long t = System.currentTimeMillis();
        ListIterator<Animation> it = animations.listIterator();
        while (it.hasNext()) {
            Animation animation = it.next();
            float x = (float) (t - animation.startTime) / (float) (animation.endTime - animation.startTime);
            // A zero duration gives 0 / 0, which is NaN; it too ends at 1.
            float y = interpolator.getInterpolation(x < 1.0f ? x : 1.0f);
            animation.apply(y);
            // The check comes after apply, so an animation past its end is applied once at full
            // progress before it is dropped.
            if (t > animation.endTime) {
                it.remove();
            }
        }
        // Renders are requested only while something is still animating.
        if (!animations.isEmpty()) {
            renderer.requestRenderView();
        }
    }    

    /**
     * Sets every end value at once and empties the queue without requesting a render.
     */
    public synchronized void finish() {
        ListIterator<Animation> it = animations.listIterator();
        while (it.hasNext()) {
            Animation animation = it.next();
            animation.apply(1.0f);
            it.remove();
        }
    }

    /**
     * Smooth and instant moves count as one group, so a new move of either kind replaces or
     * cancels a queued move of the other kind.
     */
    private boolean sameAnimationType(int newType, int oldType) {
        if (newType == oldType) {
            return true;
        }
        else if ((newType == Animation.SMOOTH_MOVE || newType == Animation.INSTANT_MOVE) && (oldType == Animation.SMOOTH_MOVE || oldType == Animation.INSTANT_MOVE)) {
            return true;
        }
        return false;
    }

    /**
     * Inner class so its constructors and apply can read and update the outer renderer; scalar
     * animations leave the points null and moves leave the values 0.
     */
    private class Animation {
        // Animation types
        static final int INSTANT_MOVE = 0;
        static final int SMOOTH_MOVE = 1;
        static final int ROTATION = 2;
        static final int ZOOM = 3;
        static final int TILT = 4;

        public final int type;
        public final long startTime;
        public final long endTime;
        public final float startValue;
        public final float endValue;
        public final Point3D startPoint;
        public final Point3D endPoint;

        public Animation(int type, int durationMs, float endValue) {
            float startValue = 0.0f;

            switch (type) {
                case TILT:
                    startValue = renderer.getTilt();
                    break;
                case ZOOM:
                    startValue = renderer.getZoom();
                    break;
                case ROTATION: {
                    // rotations use shortest path and have to be adjusted
                    startValue = (renderer.getRotation() % 360.0f + 360.0f) % 360.0f;
                    endValue = (endValue % 360.0f + 360.0f) % 360.0f;

                    // Example: rotation 350 and target 10 differ by 340, so start becomes -10 and
                    // the animation turns 20 degrees through 0.
                    if (Math.abs(endValue - startValue) > 180.0f) {
                        if (endValue > startValue) {
                            startValue += 360.0f;
                        } else {
                            startValue -= 360.0f;
                        }
                    }
                    break;
                }
                default:
                    Log.debug("AnimationQueue: unsupported animation type " + type);
            }

            this.type = type;
            this.startTime = System.currentTimeMillis();
            this.endTime = startTime + durationMs;
            this.startValue = startValue;
            this.endValue = endValue;
            this.startPoint = null;
            this.endPoint = null;
        }

        public Animation(int type, int durationMs, Point3D endPoint) {
            // Starting at the end point gives a zero-length move for any type other than the two
            // moves.
            Point3D startPoint = endPoint;

            switch (type) {
                case INSTANT_MOVE:
                case SMOOTH_MOVE:
                    startPoint = renderer.getFocusPoint();
                    break;
                default:
                    Log.debug("AnimationQueue: unsupported animation type " + type);
            }

            this.type = type;
            this.startTime = System.currentTimeMillis();
            this.endTime = startTime + durationMs;
            this.startValue = 0.0f;
            this.endValue = 0.0f;
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        /**
         * miu already carries the easing from update; 0 gives startValue, 1 gives endValue.
         */
        public float valueAt(float miu) {
            return startValue + (endValue - startValue) * miu;
        }

        public Point3D pointAt(float miu) {
            double[] matrix = renderer.getRenderSurface().getRenderProjection().getTranslateMatrix(startPoint, endPoint, miu);
            return GeomUtils.transform(startPoint, matrix);
        }

        public void apply(float miu) {
            switch (type) {
            case TILT:
                renderer.updateTilt(valueAt(miu));
                break;
            case ZOOM:
                renderer.updateZoom(valueAt(miu));
                break;
            case ROTATION: {
                renderer.updateRotation(valueAt(miu));
                break;
            }
            case INSTANT_MOVE:
            case SMOOTH_MOVE:
                Point3D newFocusPoint = pointAt(miu);
                // The last argument is true only for INSTANT_MOVE.
                renderer.updateFocusPoint(newFocusPoint.x, newFocusPoint.y, newFocusPoint.z, this.type == INSTANT_MOVE);
                break;
            default:
            }
        }
        
    }

}
