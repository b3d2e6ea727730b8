package com.renvinor.renderers;

import com.renvinor.components.Components;
import com.renvinor.components.Options;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.renderers.projection.PlanarRenderer;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.renderers.projection.SphericalRenderer;
import com.renvinor.renderprojections.RenderProjection;

/**
 * Handles map renderers instances.
 *
 */
public class MapRenderers {
    private MapRenderer mapRenderer;
    private final Components components;

    /**
     * The second reset with NORMAL_RENDERMODE always succeeds, so mapRenderer is never left null
     * after construction.
     */
    public MapRenderers(Components components) {
        this.components = components;
        if (!reset(components.options.getRenderProjection(), components.options.getRenderMode())) {
            // fall back to normal mode if cannot switch to stereo mode
            reset(components.options.getRenderProjection(), Options.NORMAL_RENDERMODE);
        }
    }

    /**
     * Returns current map renderer instance
     * @return current map renderer instance
     */
    public MapRenderer getMapRenderer() {
        return mapRenderer;
    }

    /**
     * Returns current render projection.
     * @return current render projection.
     */
    public RenderProjection getRenderProjection() {
        return mapRenderer.getRenderSurface().getRenderProjection();
    }
    
    /**
     * Reset for new renderers as defined in Options. 
     * For example when switching to/from stereo mode.
     */
    public boolean reset(int projectionType, int mapRendererType) {
        // The surface is created before the stereo check, so it is discarded when stereo is
        // unavailable.
        ProjectionStrategy renderSurface = createRenderSurface(projectionType);
        if (mapRendererType == Options.STEREO_RENDERMODE) {
            if (StereoMapRenderer.isHtc3DAvailable() || StereoMapRenderer.isReal3DAvailable()) {
                // Check for HTC or LG stereo display
                mapRenderer = new StereoMapRenderer(this.components, renderSurface);
                return true;
            } else {
                // On false the previous mapRenderer stays in place. Callers must handle the
                // fallback themselves, as the constructor does.
                return false;
            }
        } else {
            // Any renderer type other than STEREO_RENDERMODE gives the flat renderer.
            mapRenderer = new MapRenderer3DFlat(this.components, renderSurface);
            return true;
        }
    }

    /**
     *  Creates render projection.<br>
     */
    public ProjectionStrategy createRenderSurface(int renderProjection) {
        Projection baseProjection = components.layers.getBaseProjection();
        // With no base layer projection, EPSG3857 is used as the default.
        if (baseProjection == null) {
            baseProjection = new EPSG3857();
        }
        return createRenderSurface(renderProjection, baseProjection);
    }

    /**
     *  Creates render projection using provided base projection.<br>
     */
    public ProjectionStrategy createRenderSurface(int renderProjection, final Projection baseProjection) {
        // Only SPHERICAL_RENDERPROJECTION selects the sphere, and it ignores baseProjection. Every
        // other value gives the planar surface.
        if (renderProjection != Options.SPHERICAL_RENDERPROJECTION) {
            return new PlanarRenderer(baseProjection, components.options);
        } else {
            return new SphericalRenderer();
        }
    }
    
}
