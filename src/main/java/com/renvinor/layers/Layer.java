package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;

/**
 * Base class of map layers. A layer is attached to a map when {@link Layers} gives it the map's
 * components and render projection.
 */
public abstract class Layer {
    protected Projection projection;
    protected volatile RenderProjection renderProjection;
    protected volatile boolean visible = true;
    private volatile Components components;

    protected Layer(Projection projection) {
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setProjection(Projection projection) {
        this.projection = projection;
    }

    public RenderProjection getRenderProjection() {
        return renderProjection;
    }

    public void setRenderProjection(RenderProjection renderProjection) {
        this.renderProjection = renderProjection;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Shows or hides the layer and asks the attached map to cull and draw it again.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            Components components = getComponents();
            if (components != null) {
                components.mapRenderers.getMapRenderer().layerChanged(this);
                components.mapRenderers.getMapRenderer().requestRenderView();
            }
        }
    }

    /**
     * Layers have no zoom limits of their own: they are drawn at every zoom level.
     */
    public boolean isInVisibleZoomRange(float zoom) {
        return true;
    }

    /**
     * Returns the components of the map the layer is attached to, or null while detached.
     */
    public Components getComponents() {
        return components;
    }

    public synchronized void setComponents(Components components) {
        this.components = components;
    }
}
