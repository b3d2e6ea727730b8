package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

import java.util.ArrayList;
import java.util.List;

/**
 * Element drawn as a textured quad at a map position. A billboard placed by a base element (a
 * point or a line) starts at the base element's first position and may be moved along it by the
 * billboard culler.
 */
public abstract class BillBoard extends VectorElement {
    /**
     * Element that places a billboard.
     */
    public abstract static class BaseElement {
        private final MapPos mapPos;

        protected BaseElement(MapPos mapPos) {
            this.mapPos = mapPos;
        }

        /**
         * (Re)computes the render coordinates of the base element.
         */
        public abstract void calculateInternalState(Projection projection, RenderProjection renderProjection);
    }

    /**
     * Places a billboard at a point.
     */
    public static class BasePoint extends BaseElement {
        public volatile Point3D point;

        public BasePoint(MapPos mapPos) {
            super(mapPos);
        }

        @Override
        public void calculateInternalState(Projection projection, RenderProjection renderProjection) {
            point = renderProjection.project(projection.toInternal(super.mapPos));
        }
    }

    /**
     * Places a billboard along a line: the culler tries positions along its visible parts.
     */
    public static class BaseLine extends BaseElement {
        private final List<MapPos> vertices;
        public volatile List<Line.EdgeInfo> edges;

        public BaseLine(List<MapPos> vertices) {
            super(vertices.get(0));
            this.vertices = new ArrayList<MapPos>(vertices);
        }

        @Override
        public void calculateInternalState(Projection projection, RenderProjection renderProjection) {
            ArrayList<MapPos> internalPoses = new ArrayList<MapPos>(vertices.size());
            Line.toInternalPositions(projection, vertices, internalPoses);
            List<Line.EdgeInfo> edges = new ArrayList<Line.EdgeInfo>(vertices.size());
            Line.buildEdges(renderProjection, internalPoses, edges, false);
            this.edges = edges;
        }
    }

    /**
     * Render position and local frame of a billboard. Visibility is decided by the active style
     * and, for billboards that may not overlap, by the billboard culler.
     */
    public abstract static class BillBoardInternalState extends InternalState {
        public final Point3D pos;
        public final double[] localFrameMatrix;
        public final float rotationDeg;
        public volatile boolean visible;
        public volatile int zoom;

        public BillBoardInternalState(Point3D pos, double[] localFrameMatrix, float rotationDeg, Envelope envelope) {
            super(envelope);
            this.pos = pos;
            this.localFrameMatrix = localFrameMatrix;
            this.rotationDeg = rotationDeg;
        }

        /**
         * Returns the quad width in zoom-0 render units.
         */
        public abstract float getTextureWidth();

        /**
         * Returns the quad height in zoom-0 render units.
         */
        public abstract float getTextureHeight();
    }

    protected MapPos mapPos;
    protected float rotationAngle;
    protected final BaseElement baseElement;

    public BillBoard(Label label, MapPos mapPos, StyleSet<? extends BillBoardStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPos = mapPos;
        this.baseElement = null;
    }

    public BillBoard(Label label, BaseElement baseElement, StyleSet<? extends BillBoardStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPos = baseElement.mapPos;
        this.baseElement = baseElement;
    }

    /**
     * Returns the position in the layer projection. NB! You must not modify this object.
     */
    public MapPos getMapPos() {
        return mapPos;
    }

    /**
     * Moves the billboard to a position in the layer projection.
     */
    public synchronized void setMapPos(MapPos mapPos) {
        if (!mapPos.equals(this.mapPos)) {
            this.mapPos = mapPos;
            notifyElementChanged();
        }
    }

    /**
     * Moves the billboard to a position chosen by the culler.
     *
     * @param pos
     *            position in internal coordinates
     * @param rotation
     *            rotation in degrees
     */
    public synchronized void updateInternalPlacement(MapPos pos, float rotation) {
        Layer layer = getLayer();
        if (layer == null || layer.getRenderProjection() == null) {
            return;
        }
        MapPos mapPos = layer.getProjection().fromInternal(pos);
        if (!mapPos.equals(this.mapPos) || rotation != this.rotationAngle) {
            this.mapPos = mapPos;
            this.rotationAngle = rotation;
            notifyElementChanged();
        }
    }

    public BaseElement getBaseElement() {
        return baseElement;
    }

    @Override
    public BillBoardInternalState getInternalState() {
        return (BillBoardInternalState) internalState;
    }

    /**
     * Carries the culler's visibility and the styled zoom over to the new state with the active
     * style, so a moved billboard does not blink out until the next cull.
     */
    @Override
    protected void setInternalState(InternalState state) {
        BillBoardInternalState oldState = getInternalState();
        if (oldState != null && state != null) {
            BillBoardInternalState newState = (BillBoardInternalState) state;
            newState.visible = oldState.visible;
            newState.zoom = oldState.zoom;
        }
        super.setInternalState(state);
    }

    @Override
    public Point3D calculateInternalClickPos(Point3D clickPos) {
        BillBoardInternalState state = getInternalState();
        return state != null ? state.pos : null;
    }
}
