package com.renvinor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.layers.Layer;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.vectorlayers.VectorLayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * View of the 3D map. It draws with OpenGL ES 1.x through the map renderer of its Components,
 * which must be set with setComponents before anything else. Frames are drawn only on request.
 */
public class MapView extends GLSurfaceView {
    private static boolean licensed;

    private Components components;
    private boolean mapping;

    /**
     * Forwards the GL callbacks to the current map renderer, which Options can replace; a new
     * renderer first gets the surface callbacks it missed.
     */
    private class DelegatingRenderer implements GLSurfaceView.Renderer {
        private MapRenderer surfaceRenderer;
        private EGLConfig config;
        private int width, height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            this.config = config;
            surfaceRenderer = null;
            MapRenderer mapRenderer = currentRenderer();
            if (mapRenderer != null) {
                mapRenderer.onSurfaceCreated(gl, config);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            MapRenderer mapRenderer = currentRenderer();
            if (mapRenderer != null) {
                mapRenderer.onSurfaceChanged(gl, width, height);
                surfaceRenderer = mapRenderer;
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            MapRenderer mapRenderer = currentRenderer();
            if (mapRenderer == null) {
                return;
            }
            if (mapRenderer != surfaceRenderer) {
                mapRenderer.setView(MapView.this);
                mapRenderer.onSurfaceCreated(gl, config);
                mapRenderer.onSurfaceChanged(gl, width, height);
                surfaceRenderer = mapRenderer;
            }
            mapRenderer.onDrawFrame(gl);
        }

        private MapRenderer currentRenderer() {
            Components current = components;
            return current == null ? null : current.mapRenderers.getMapRenderer();
        }
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLConfigChooser(true);
        setRenderer(new DelegatingRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * No licence key can be verified here, so every key is refused: the map stays unlicensed and
     * keeps its watermark.
     *
     * @return always false
     */
    public static boolean registerLicense(String licenseKey, Context context) {
        licensed = false;
        Log.debug("MapView: licence not registered, no key can be verified here; the map stays unlicensed and shows its watermark");
        return licensed;
    }

    public void setComponents(Components components) {
        this.components = components;
        components.mapRenderers.getMapRenderer().setView(this);
    }

    public Layers getLayers() {
        return components.layers;
    }

    public Constraints getConstraints() {
        return components.constraints;
    }

    public void setMapRotation(float rotation) {
        components.mapRenderers.getMapRenderer().setRotation(rotation, 0);
    }

    public void setZoom(float zoom) {
        components.mapRenderers.getMapRenderer().setZoom(zoom, 0);
    }

    /**
     * @param mapPos point in the base layer's projection
     */
    public void setFocusPoint(MapPos mapPos) {
        Point3D point = components.mapRenderers.getRenderProjection().project(components.layers.getBaseProjection().toInternal(mapPos));
        components.mapRenderers.getMapRenderer().setFocusPoint(point.x, point.y, point.z, 0, true);
    }

    /**
     * Starts drawing and the background work of the map. Does nothing while the map is already
     * started.
     */
    public void startMapping() {
        if (mapping) {
            return;
        }
        mapping = true;
        onResume();
        for (Layer layer : components.layers.getAllLayers()) {
            if (layer instanceof VectorLayer) {
                ((VectorLayer<?>) layer).onStartMapping();
            }
        }
        components.mapRenderers.getMapRenderer().onStartMapping();
    }

    /**
     * Stops drawing and the background work of the map. Does nothing while the map is already
     * stopped.
     */
    public void stopMapping() {
        if (!mapping) {
            return;
        }
        mapping = false;
        components.mapRenderers.getMapRenderer().onStopMapping();
        for (Layer layer : components.layers.getAllLayers()) {
            if (layer instanceof VectorLayer) {
                ((VectorLayer<?>) layer).onStopMapping();
            }
        }
        components.rasterTaskPool.cancelAll();
        components.vectorTaskPool.cancelAll();
        onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return components != null && components.mapRenderers.getMapRenderer().onTouchEvent(event);
    }
}
