/*
 * Runs a low-priority thread that recalculates the visible elements of vector layers when their
 * culls come due. Each layer is scheduled separately with its own trigger time. run takes all due
 * layers together, copies the camera from the renderer, cancels the tasks tagged with those layers
 * and passes a CullState to each of them. The CullState rests on an envelope around the points
 * where the edges of the view frustum meet the render surface, computed with scratch vectors held
 * in fields. shutdown must come before dispose, since dispose waits for the thread to end.
 */
package com.renvinor.renderers.cull;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MutableVector;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.utils.Const;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Background thread that calculates the visible elements of vector layers.
 */
public class VectorCuller extends Thread {
    /**
     * Scratch vectors reused by computeFrustumEnvelope on the culler thread; in each pair, index 0
     * belongs to the near plane and index 1 to the far plane.
     */
    private MutableVector viewDirection = new MutableVector();
    private MutableVector verticalAxis = new MutableVector();
    private MutableVector horizontalAxis = new MutableVector();
    private MutableVector[] depthVectors = {new MutableVector(), new MutableVector()};
    private MutableVector[] verticalVectors = {new MutableVector(), new MutableVector()};
    private MutableVector[] horizontalVectors = {new MutableVector(), new MutableVector()};

    /**
     * Camera values copied together by updateCamera under the renderer's general lock, so that one
     * pass works from a single snapshot.
     */
    private Point3D cameraPos;
    private Point3D focusPoint;
    private Vector3D upVector;
    private double nearPlane;
    private double farPlane;
    private float zoom;
    private float aspectRatio;

    /**
     * Intersection points and envelope from the last computation. The envelope is recomputed only
     * when the points change, and both are reset when the surface changes.
     */
    private List<Point3D> frustumPoints = new ArrayList<Point3D>();
    private Envelope frustumEnvelope = new Envelope(0, 0, 0, 0);

    private CameraState cameraState;
    private ProjectionStrategy renderSurface;

    /**
     * A layer waiting for a cull and its due time in epoch milliseconds; triggerTime is changed
     * only under the culler's monitor.
     */
    private static class PendingLayer {
        final VectorLayer<?> layer;
        long triggerTime;
        
        PendingLayer(VectorLayer<?> layer, long triggerTime) {
            this.layer = layer;
            this.triggerTime = triggerTime;
        }
    }
    
    private volatile boolean enabled;
    private volatile boolean stopped;
    private List<PendingLayer> pendingLayers;
    private MapRenderer renderer;
    private CancelableThreadPool taskPool;

    public VectorCuller(MapRenderer renderer, Components components) {
        this.pendingLayers = new LinkedList<PendingLayer>();
        this.renderer = renderer;
        this.taskPool = components.vectorTaskPool;
        
        setPriority(MIN_PRIORITY);
        
        start();
    }

    public void enable() {
        synchronized (this) {
            enabled = true;
            this.notify();
        }
    }

    /**
     * Due layers are removed before they are culled, so this returns true while the last pass may
     * still be running.
     */
    public boolean isIdle() {
        synchronized (this) {
            return pendingLayers.isEmpty();
        }
    }
    
    /**
     * The trigger time is computed before taking the lock. Before enable is called, requests are
     * dropped.
     */
    public void scheduleCull(VectorLayer<?> layer, int delayMs) {
        long triggerTime = System.currentTimeMillis() + delayMs;
        synchronized (this) {
            if (!enabled) {
                return;
            }
            
            // Adjust trigger time of a pending layer or add a new one
            for (PendingLayer pending : pendingLayers) {
                // Layers are matched by reference. Scheduling a pending layer again keeps the
                // earlier time: a layer due at 2000 that is rescheduled for 1500 moves to 1500,
                // while a request for 2500 leaves it at 2000.
                if (pending.layer == layer) {
                    pending.triggerTime = Math.min(pending.triggerTime, triggerTime);
                    notify();
                    return;
                }
            }
            
            pendingLayers.add(new PendingLayer(layer, triggerTime));
            notify();
        }
    }
    
    @Override
    public void run() {
        long now = 0;
        long nearestTime = 0;

        List<VectorLayer<?>> triggeredLayers = new ArrayList<VectorLayer<?>>();
        
        while (!stopped) {
            now = System.currentTimeMillis();
            triggeredLayers.clear();
            
            synchronized (this) {
                nearestTime = Long.MAX_VALUE;
                Iterator<PendingLayer> iterator = pendingLayers.iterator();
                
                while (iterator.hasNext()) {
                    PendingLayer next = iterator.next();
                    // Layers due within 1 ms of now are taken out for this pass. For the others,
                    // nearestTime becomes the shortest remaining delay, which is at least 2 ms.
                    if (next.triggerTime <= now + 1) {
                        triggeredLayers.add(next.layer);
                        iterator.remove();
                    }
                    else {
                        nearestTime = Math.min(nearestTime, next.triggerTime - now);
                    }
                }
            }
            
            if (!triggeredLayers.isEmpty()) {
                // Without a camera aspect ratio nothing is culled. The triggered layers are
                // already out of the pending list, so they wait until they are scheduled again.
                if (!updateCamera()) {
                    continue;
                }

                // Tasks tagged with these layers are cancelled before the new cull starts.
                taskPool.cancelWithTags(triggeredLayers);
                cullLayers(triggeredLayers);
            }
            else {
                synchronized (this) {
                    try {
                        if (stopped) {
                            return;
                        }
                        // A layer scheduled since the list was read above would find no waiter
                        // to notify, so its time is taken here.
                        for (PendingLayer pending : pendingLayers) {
                            // Math.max(1, ...) keeps the wait positive. A layer scheduled with
                            // delay 0 after the scan gives a 1 ms wait, instead of 0, which would
                            // block until notified, or a negative time, which wait rejects.
                            nearestTime = Math.min(nearestTime, Math.max(1, pending.triggerTime - now));
                        }
                        
                        // Either wake up when time limit reached or when the next object is placed in the queue.
                        // If there isn't anything pending, wait until notified.
                        long sleeptime;
                        if (nearestTime == Long.MAX_VALUE) {
                            sleeptime = 0;
                        }
                        else {
                            sleeptime = nearestTime;
                        }

                        this.wait(sleeptime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
    
    public void shutdown() {
        synchronized (this) {
            stopped = true;
            this.notify();
        }
    }
    
    /**
     * Joining needs an earlier shutdown. If this thread is interrupted while joining, the
     * references are kept.
     */
    public void dispose() {
        try {
            join();
        } catch (InterruptedException e) {
            return;
        }

        renderer = null;
        taskPool = null;
    }

    private boolean updateCamera() {
        ProjectionStrategy prevSurface = renderSurface;

        renderer.setGeneralLock(true);

        boolean cameraSet = false;
        try {
            cameraPos = renderer.getCameraPos();
            focusPoint = renderer.getFocusPoint();
            upVector = renderer.getUpVector();
            nearPlane = renderer.getNearPlane();
            farPlane = renderer.getFarPlane();
            zoom = renderer.getZoom();
            aspectRatio = renderer.getAspectRatio();
            cameraState = renderer.getCameraState();
            renderSurface = renderer.getRenderSurface();

            // A zero aspect ratio marks the camera as not ready, and run skips the pass.
            cameraSet = aspectRatio != 0;
        } finally {
            renderer.setGeneralLock(false);
        }

        // Invalidate cache if projection has been changed
        if (renderSurface != prevSurface) {
            // Surfaces are compared by reference. After a change, the emptied points force a new
            // envelope unless no frustum edge meets the new surface, in which case the zero
            // envelope set here is returned.
            frustumPoints = new ArrayList<Point3D>();
            frustumEnvelope = new Envelope(0, 0, 0, 0);
        }
        
        return cameraSet;
    }

    private Envelope computeFrustumEnvelope() {
        // Half height and half width of the view at the near and far distances; each width is the
        // aspect ratio times the height.
        double halfVerticalSizeNear = Const.HALF_FOV_COS_Y * nearPlane;
        double halfHorizontalSizeNear = aspectRatio * halfVerticalSizeNear;
        double halfVerticalSizeFar = Const.HALF_FOV_COS_Y * farPlane;
        double halfHorizontalSizeFar = aspectRatio * halfVerticalSizeFar;

        // View direction unit vector
        viewDirection.setCoords(focusPoint.x - cameraPos.x, focusPoint.y - cameraPos.y, focusPoint.z - cameraPos.z);
        viewDirection.normalize3D();

        // View direction per depth vectors (near, far)
        depthVectors[0].setCoords(viewDirection.x * nearPlane, viewDirection.y * nearPlane, viewDirection.z * nearPlane);
        depthVectors[1].setCoords(viewDirection.x * farPlane, viewDirection.y * farPlane, viewDirection.z * farPlane);

        // Horizontal vector: up vector X view direction vector
        horizontalAxis.setCoords(upVector.y * viewDirection.z - upVector.z * viewDirection.y, upVector.z * viewDirection.x - upVector.x * viewDirection.z,
        upVector.x * viewDirection.y - upVector.y * viewDirection.x);
        // up × view and then horizontal × view give two axes at right angles to the view
        // direction. Normalizing them lets the corner offsets carry exactly the half sizes above.
        horizontalAxis.normalize3D();
        horizontalVectors[0].setCoords(horizontalAxis.x * halfHorizontalSizeNear, horizontalAxis.y * halfHorizontalSizeNear, horizontalAxis.z * halfHorizontalSizeNear);
        horizontalVectors[1].setCoords(horizontalAxis.x * halfHorizontalSizeFar, horizontalAxis.y * halfHorizontalSizeFar, horizontalAxis.z * halfHorizontalSizeFar);

        // Vertical vectors: horizontal vector X view direction vector
        verticalAxis.setCoords(horizontalAxis.y * viewDirection.z - horizontalAxis.z * viewDirection.y, horizontalAxis.z * viewDirection.x - horizontalAxis.x * viewDirection.z,
        horizontalAxis.x * viewDirection.y - horizontalAxis.y * viewDirection.x);
        verticalAxis.normalize3D();
        verticalVectors[0].setCoords(verticalAxis.x * halfVerticalSizeNear, verticalAxis.y * halfVerticalSizeNear, verticalAxis.z * halfVerticalSizeNear);
        verticalVectors[1].setCoords(verticalAxis.x * halfVerticalSizeFar, verticalAxis.y * halfVerticalSizeFar, verticalAxis.z * halfVerticalSizeFar);

        // go through all 12 edges of visible frustum
        List<Point3D> currentPoints = new ArrayList<Point3D>(12);
        // Paths 0-3 vary the horizontal sign, 4-7 the vertical sign, and 8-11 run from near to
        // far. The two low path bits fill the corner bits other than directionA, and directionB
        // adds bit directionA. Example: path 5 gives directionA 1, directionBits 1 and directionB
        // 3, both at depth 0, so the edge joins the two near corners with negative horizontal
        // sign, one with the vertical sign plus and one with minus.
        for (int path = 0; path < 12; path++) {
            // Corner index bits: bit 0 = horizontal sign, bit 1 = vertical sign, bit 2 = near/far.
            // directionA is the bit that differs between the two corners of the edge.
            int directionA = ((path & (3 << 2)) >> 2);
            int directionBits = (path & 1) << (4 - directionA >> 2) | (path & 2) << (5 - directionA >> 2);
            int directionB = (1 << directionA) | directionBits;
            int depthA = directionBits >> 2;
            int depthB = directionB >> 2;

            // two corner points on given edge
            Point3D p1 = new Point3D(cameraPos.x + depthVectors[depthA].x + horizontalVectors[depthA].x * (((directionBits & 1) == 0) ? 1 : -1) // horizontal sign
                                               + verticalVectors[depthA].x   * (((directionBits & 2) == 0) ? 1 : -1), // vertical sign
                                     cameraPos.y + depthVectors[depthA].y + horizontalVectors[depthA].y * (((directionBits & 1) == 0) ? 1 : -1)
                                               + verticalVectors[depthA].y   * (((directionBits & 2) == 0) ? 1 : -1),
                                     cameraPos.z + depthVectors[depthA].z + horizontalVectors[depthA].z * (((directionBits & 1) == 0) ? 1 : -1)
                                               + verticalVectors[depthA].z   * (((directionBits & 2) == 0) ? 1 : -1));
            Point3D p2 = new Point3D(cameraPos.x + depthVectors[depthB].x + horizontalVectors[depthB].x * (((directionB & 1) == 0) ? 1 : -1)
                                               + verticalVectors[depthB].x   * (((directionB & 2) == 0) ? 1 : -1),
                                     cameraPos.y + depthVectors[depthB].y + horizontalVectors[depthB].y * (((directionB & 1) == 0) ? 1 : -1)
                                               + verticalVectors[depthB].y   * (((directionB & 2) == 0) ? 1 : -1),
                                     cameraPos.z + depthVectors[depthB].z + horizontalVectors[depthB].z * (((directionB & 1) == 0) ? 1 : -1)
                                               + verticalVectors[depthB].z   * (((directionB & 2) == 0) ? 1 : -1));

            Vector3D edge = new Vector3D(p1, p2);
            for (double intersection : renderSurface.intersectRay(p1, edge, true)) {
                // Only parameters from 0 to 1, measured from p1 along the edge, lie between the
                // two corners, so hits beyond the frustum's corners are ignored.
                if ((intersection < 0.0) || (intersection > 1.0)) {
                    continue;
                }

                Point3D surfacePoint = new Point3D(p1.x + edge.x * intersection, p1.y + edge.y * intersection, p1.z + edge.z * intersection);
                currentPoints.add(surfacePoint);
            }
        }

        // Calculate new envelope only if the intersection points have changed
        if (!currentPoints.equals(frustumPoints)) {
            // List equality compares the points pairwise in order, and the points are produced in
            // edge order, so an unchanged camera and surface reuse the cached envelope.
            frustumEnvelope = renderSurface.calculateEnvelope(currentPoints.toArray(new Point3D[currentPoints.size()]));
            frustumPoints = currentPoints;
        }
        
        return frustumEnvelope;
    }

    private void cullLayers(List<VectorLayer<?>> layers) {
        Envelope frustumEnvelope = computeFrustumEnvelope();
        // One CullState serves every layer of this pass.
        CullState cullState = new CullState(frustumEnvelope, cameraState, renderSurface.getRenderProjection());

        for (VectorLayer<?> layer : layers) {
            // Hidden layers and layers outside their zoom range for the copied zoom are not
            // recalculated.
            if (layer.isVisible() && layer.isInVisibleZoomRange(zoom)) {
                layer.calculateVisibleElements(cullState);
            }
        }
    }
}
