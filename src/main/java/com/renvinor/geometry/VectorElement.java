package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.Point3D;
import com.renvinor.layers.Layer;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.vectordatasources.VectorDataSource;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base class of the elements of vector layers. An element keeps its coordinates in the projection
 * of its layer and an internal state with the render coordinates, computed while it is attached to
 * a layer that has a render projection.
 */
public abstract class VectorElement {
    /**
     * Element ids are positive; NMLModel generates negative ids of its own.
     */
    private static final AtomicLong nextId = new AtomicLong();

    /**
     * State computed for the renderers. The active style is set by the layer's cull for the
     * current zoom; it is null while the element is not drawn.
     */
    public static class InternalState {
        public final Envelope envelope;
        public volatile Style activeStyle;

        public InternalState(Envelope envelope) {
            this.envelope = envelope;
        }
    }

    private final long id = nextId.incrementAndGet();
    private final Label label;
    protected final Object userData;
    protected StyleSet<? extends Style> styleSet;
    protected volatile InternalState internalState;
    protected volatile Layer layer;
    private volatile VectorDataSource<?> dataSource;
    protected boolean visible = true;

    public VectorElement(Label label, StyleSet<? extends Style> styleSet, Object userData) {
        this.label = label;
        this.styleSet = styleSet;
        this.userData = userData;
    }

    public long getId() {
        return id;
    }

    public Label getLabel() {
        return label;
    }

    public StyleSet<? extends Style> getStyleSet() {
        return styleSet;
    }

    public Layer getLayer() {
        return layer;
    }

    public VectorDataSource<?> getDataSource() {
        return dataSource;
    }

    /**
     * Attaches the element to a layer. Its internal state is computed at once if the layer already
     * has a render projection.
     */
    public void attachToLayer(Layer layer) {
        this.layer = layer;
        if (layer.getRenderProjection() != null) {
            calculateInternalState();
        }
    }

    /**
     * Detaches the element from its layer. The internal state is kept, because renderers may still
     * draw the element from the layer's previous visible list.
     */
    public void detachFromLayer() {
        this.layer = null;
    }

    public void attachToDataSource(VectorDataSource<?> dataSource) {
        this.dataSource = dataSource;
    }

    public void detachFromDataSource() {
        this.dataSource = null;
    }

    /**
     * Sets the active style for the given zoom level, or none if the element is hidden.
     */
    public void setActiveStyle(int zoom) {
        InternalState state = internalState;
        if (state == null) {
            return;
        }
        state.activeStyle = visible ? styleSet.getZoomStyle(zoom) : null;
    }

    public InternalState getInternalState() {
        return internalState;
    }

    /**
     * Replaces the internal state. The active style carries over, so a changed element stays drawn
     * until the next cull styles it again.
     */
    protected void setInternalState(InternalState state) {
        InternalState oldState = internalState;
        if (oldState != null && state != null) {
            state.activeStyle = oldState.activeStyle;
        }
        internalState = state;
    }

    /**
     * Lets the layer recompute the internal state, then the data source reindex the element and
     * notify its listeners.
     */
    protected void notifyElementChanged() {
        Layer layer = this.layer;
        if (layer instanceof VectorLayer) {
            ((VectorLayer<?>) layer).onElementChanged(this);
        }
        VectorDataSource<?> dataSource = this.dataSource;
        if (dataSource != null) {
            dataSource.onElementChanged(this);
        }
    }

    /**
     * (Re)computes the internal state from the layer's projections.
     */
    public abstract void calculateInternalState();

    /**
     * Returns the envelope of the element in internal coordinates, or null if it cannot be
     * computed yet.
     */
    public abstract Envelope getInternalEnvelope();

    /**
     * Returns the render position of a click on the element.
     *
     * @param clickPos
     *            clicked render position, or null if any position of the element will do
     */
    public abstract Point3D calculateInternalClickPos(Point3D clickPos);
}
