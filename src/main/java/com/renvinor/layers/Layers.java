package com.renvinor.layers;

import com.renvinor.components.Components;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.MapRenderers;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a map: one base raster layer, whose projection is the map's base projection, and
 * the layers drawn over it in the order they were added.
 */
public class Layers {
    private final Components components;
    private RasterLayer baseLayer;
    private final List<Layer> layers = new ArrayList<Layer>();

    public Layers(Components components) {
        this.components = components;
    }

    /**
     * Returns the projection of the base layer, or null while no base layer is set.
     */
    public synchronized Projection getBaseProjection() {
        return baseLayer != null ? baseLayer.getProjection() : null;
    }

    public synchronized RasterLayer getBaseLayer() {
        return baseLayer;
    }

    /**
     * Replaces the base layer. The previous one is detached. When the base projection changes, the
     * map gets a new render surface built on it.
     */
    public void setBaseLayer(RasterLayer layer) {
        RasterLayer oldLayer;
        Projection oldProjection;
        synchronized (this) {
            oldLayer = baseLayer;
            if (oldLayer == layer) {
                return;
            }
            oldProjection = getBaseProjection();
            baseLayer = layer;
        }
        if (oldLayer != null) {
            oldLayer.setComponents(null);
        }
        if (layer == null) {
            return;
        }

        layer.setComponents(components);
        MapRenderers mapRenderers = components.mapRenderers;
        if (!layer.getProjection().equals(oldProjection)) {
            mapRenderers.getMapRenderer().setRenderSurface(mapRenderers.createRenderSurface(components.options.getRenderProjection()));
        }
        attach(layer);
    }

    /**
     * Adds a layer over the base layer and the layers added before it.
     */
    public void addLayer(Layer layer) {
        synchronized (this) {
            if (layers.contains(layer)) {
                return;
            }
            layers.add(layer);
        }
        layer.setComponents(components);
        attach(layer);
    }

    private void attach(Layer layer) {
        MapRenderers mapRenderers = components.mapRenderers;
        layer.setRenderProjection(mapRenderers.getRenderProjection());
        MapRenderer mapRenderer = mapRenderers.getMapRenderer();
        mapRenderer.layerChanged(layer);
        mapRenderer.requestRenderView();
    }

    /**
     * Returns a copy of all layers in drawing order, the base layer first.
     */
    public synchronized List<Layer> getAllLayers() {
        List<Layer> allLayers = new ArrayList<Layer>(layers.size() + 1);
        if (baseLayer != null) {
            allLayers.add(baseLayer);
        }
        allLayers.addAll(layers);
        return allLayers;
    }

    @SuppressWarnings("unchecked")
    public synchronized List<VectorLayer<VectorElement>> getVectorLayers() {
        List<VectorLayer<VectorElement>> vectorLayers = new ArrayList<VectorLayer<VectorElement>>();
        for (Layer layer : layers) {
            if (layer instanceof VectorLayer) {
                vectorLayers.add((VectorLayer<VectorElement>) layer);
            }
        }
        return vectorLayers;
    }

    public synchronized List<RasterLayer> getRasterLayers() {
        List<RasterLayer> rasterLayers = new ArrayList<RasterLayer>();
        if (baseLayer != null) {
            rasterLayers.add(baseLayer);
        }
        for (Layer layer : layers) {
            if (layer instanceof RasterLayer) {
                rasterLayers.add((RasterLayer) layer);
            }
        }
        return rasterLayers;
    }
}
