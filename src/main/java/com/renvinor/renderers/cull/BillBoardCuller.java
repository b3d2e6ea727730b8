/*
 * Runs a low-priority thread that re-places billboards once a scheduled cull is due, hiding those
 * that cannot be placed and asking the renderer to redraw when something changed. After enable,
 * scheduleCull lowers a shared deadline that run waits on, so several requests made before the
 * deadline lead to one pass. updateBillBoardVisibility gathers the visible elements of every
 * billboard layer, orders them and hands them one at a time to a single placer. shutdown must be
 * called before dispose, because dispose joins the thread and run ends only once stopped is set.
 */
package com.renvinor.renderers.cull;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.geometry.BillBoard;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layers;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.tiletree.BillBoardPlacer;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.vectorlayers.BillBoardLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Background thread that resolves billboard overlaps and updates billboard visibility.
 */
public class BillBoardCuller extends Thread {
    private volatile boolean enabled;
    /**
     * Deadline of the pending pass in epoch milliseconds, with Long.MAX_VALUE meaning none is
     * pending; apart from the constructor it is changed only under this object's monitor.
     */
    private volatile long nextCullTime;

    private MapRenderer renderer;
    private Layers layers;

    private volatile boolean stopped;

    public BillBoardCuller(MapRenderer renderer, Components components) {
        this.nextCullTime = Long.MAX_VALUE;
        this.renderer = renderer;
        this.layers = components.layers;
        
        setPriority(MIN_PRIORITY);
        
        // The thread is started last, so every field it reads is already assigned.
        start();
    }

    public void enable() {
        synchronized (this) {
            enabled = true;
            this.notify();
        }
    }

    /**
     * This is also true while a pass is running, because run resets the deadline before it starts
     * culling.
     */
    public boolean isIdle() {
        synchronized (this) {
            return nextCullTime == Long.MAX_VALUE;
        }
    }
    
    public void scheduleCull(BillBoardLayer<? extends BillBoard> layer, int delayMs) {
        synchronized (this) {
            // Before enable is called, requests are dropped rather than queued.
            if (!enabled) {
                return;
            }
            
            // The earliest deadline wins: with a pass due at 1500 and a request at time 1000 with
            // delay 200, the deadline becomes 1200.
            nextCullTime = Math.min(nextCullTime, System.currentTimeMillis() + delayMs);
            notify();
        }
    }
    
    @Override
    public void run() {
        long now = 0;
        long nexttime = 0;

        while (!stopped) {
            now = System.currentTimeMillis();

            synchronized (this) {
                // A deadline within 1 ms of now counts as due. At now = 1000, a deadline of 1001
                // runs at once, while 1002 leads to a 2 ms wait, so the timed wait below never
                // receives 0. A request made during the pass sets a new deadline and causes
                // another pass.
                if (nextCullTime <= now + 1) {
                    nextCullTime = Long.MAX_VALUE;
                    nexttime = 0;
                } else {
                    nexttime = nextCullTime;
                }
            }

            if (nexttime == 0) {
                if (updateBillBoardVisibility()) {
                    renderer.requestRenderView();
                }
            } else {
                synchronized (this) {
                    try {
                        if (stopped) {
                            return;
                        }
                        // A cull scheduled since nexttime was read above would find no waiter
                        // to notify, so it is taken on the next round instead.
                        if (nextCullTime != nexttime) {
                            continue;
                        }

                        // Either wake up when time limit reached or when the
                        // next object is placed in the queue
                        long sleeptime;
                        // wait(0) blocks until notify, which is what an empty schedule needs.
                        if (nexttime == Long.MAX_VALUE) {
                            sleeptime = 0;
                        } else {
                            sleeptime = nexttime - now;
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
     * references are left in place.
     */
    public void dispose() {
        try {
            join();
        } catch (InterruptedException e) {
            return;
        }

        renderer = null;
        layers = null;
    }

    private boolean updateBillBoardVisibility() {
        List<VectorLayer<VectorElement>> vectorLayers = layers.getVectorLayers();
        List<BillBoard> visibleBillBoards = new ArrayList<BillBoard>();
        boolean needRedraw = false;

        // Only BillBoardLayer instances contribute, and a layer whose visible list is null is
        // skipped.
        for (VectorLayer<?> layer : vectorLayers) {
            if (!(layer instanceof BillBoardLayer<?>)) {
                continue;
            }

            List<BillBoard> visibleElements = ((BillBoardLayer<BillBoard>) layer).getVisibleElements();
            if (visibleElements == null) {
                continue;
            }

            visibleBillBoards.addAll(visibleElements);
        }

        // If all objects are visible and either have no style or are allowed to overlap,
        // then leave them as is
        boolean checkOverlaps = false;
        // A single hidden billboard, or a single visible one whose style forbids overlap, is
        // enough to run placement for all of them.
        for (BillBoard o : visibleBillBoards) {
            if (o.getInternalState().visible) {
                BillBoardStyle style = (BillBoardStyle) o.getInternalState().activeStyle;
                if (style == null || style.allowOverlap) {
                    continue;
                }
            }
            checkOverlaps = true;
            break;
        }

        if (!checkOverlaps) {
            return false;
        }

        // Order visible labels according to priority
        PriorityQueue<BillBoard> orderedBillboards = new PriorityQueue<BillBoard>(visibleBillBoards.size() + 1, new Comparator<BillBoard>() {
            // The queue polls the smallest element first, so billboards whose style allows overlap
            // come first, then higher placementPriority, then those already visible. For two
            // styles that forbid overlap with priorities 5 and 2, compare returns 2 - 5 = -3, so
            // the priority-5 billboard is placed first. The capacity is size + 1 because
            // PriorityQueue rejects a capacity below 1.
            @Override
            public int compare(BillBoard o1, BillBoard o2) {
                BillBoardStyle s1 = (BillBoardStyle) o1.getInternalState().activeStyle;
                BillBoardStyle s2 = (BillBoardStyle) o2.getInternalState().activeStyle;

                int diff = (s2 == null || !s2.allowOverlap ? 0 : 1) - (s1 == null || !s1.allowOverlap ? 0 : 1);
                if (diff != 0) {
                    return diff;
                }
                
                diff = (s2 != null ? s2.placementPriority : 0) - (s1 != null ? s1.placementPriority : 0);
                if (diff != 0) {
                    return diff;
                }
                
                return (o2.getInternalState().visible ? 1 : 0) - (o1.getInternalState().visible ? 1 : 0);
            }
        });

        // Billboards without an active style are left out of placement and keep their current
        // visibility.
        for (BillBoard o : visibleBillBoards) {
            if (o.getInternalState().activeStyle != null) {
                orderedBillboards.add(o);
            }
        }

        // Place labels in priority order
        CameraState cameraState = renderer.getCameraState();
        // One placer is built from the current camera state and render projection, and it serves
        // the whole pass.
        BillBoardPlacer placer = new BillBoardPlacer(renderer.getRenderSurface().getRenderProjection(), cameraState);
        BillBoard o;
        while ((o = orderedBillboards.poll()) != null) {
            boolean wasVisible = o.getInternalState().visible;
            // A visible billboard that place accepts stays as it is and does not cause a redraw.
            if (wasVisible && placer.place(o)) {
                continue;
            }

            // Hidden billboards, and visible ones that place rejects, try placeAlternative;
            // success counts as a change even for a billboard that was already visible.
            boolean placed = placer.placeAlternative(o);
            if (placed) {
                needRedraw = true;
                o.getInternalState().visible = true;
            }
            else {
                // Hiding a billboard that was already hidden is no change, so only a previously
                // visible one requests a redraw.
                if (wasVisible) {
                    needRedraw = true;
                }
                
                o.getInternalState().visible = false;
            }
        }
        
        return needRedraw;
    }
}
