/*
 * Exercises MapRenderer3DFlat with a base raster layer and a GL proxy that does nothing. The first
 * test overrides createLayerRenderer with a renderer whose update always throws. Each
 * syncLayerRenderers call must release that renderer, and the next call must make a fresh one. The
 * second test adds a labelled marker, runs the surface callbacks and waits for the culler to
 * publish the marker. It then selects and deselects the marker across frames, and onShow and
 * onHide must each fire once.
 */
package com.renvinor.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.geometry.Marker;
import com.renvinor.layers.Layer;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterdatasources.HTTPRasterDataSource;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.billboard.Renderer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.vectorlayers.MarkerLayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Frames of the map renderer followed through its code: no GL runs here, and the GL stand-in does
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRenderer3DFlatTest {
    /**
     * GL methods declared to return int get 0, since a null return from a proxy for a primitive
     * return type would fail unboxing; every other method gets null.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

    private Components components;
    /**
     * Log of callbacks in the order they fire, compared as a whole list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        components = new Components();
        // Both tests read getBaseProjection, which comes from this layer's EPSG3857.
        components.layers.setBaseLayer(new RasterLayer(new HTTPRasterDataSource(new EPSG3857(), 0, 18, "http://127.0.0.1/{zoom}/{x}/{y}.png"), 0));
    }

    @Test
    public void aLayerRendererThatThrowsIsReleasedAndMadeAgain() {
        MapRenderer3DFlat renderer = new MapRenderer3DFlat(components, components.mapRenderers.getMapRenderer().getRenderSurface()) {
            @Override
            protected Renderer createLayerRenderer(Layer layer) {
                calls.add("made");
                return new Renderer() {
                    public void update(GL10 gl) {
                        // Thrown on every update, so each sync goes through the failure path.
                        throw new IllegalStateException("no tiles yet");
                    }

                    public void release(GL10 gl) {
                        calls.add("released");
                    }

                    public boolean isReady() {
                        return true;
                    }

                    public boolean usesDepthBuffer() {
                        return false;
                    }

                    public void draw(GL10 gl, CameraState cameraState) {
                    }
                };
            }
        };
        renderer.syncLayerRenderers(GL);
        // Expected log after two syncs: made, released, made, released. The failing renderer is
        // released within the same sync, and the second sync builds a new one instead of reusing
        // it.
        renderer.syncLayerRenderers(GL);
        assertEquals(Arrays.asList("made", "released", "made", "released"), calls);
    }

    @Test
    public void deselectingTheElementHidesItsLabel() throws InterruptedException {
        MarkerLayer layer = new MarkerLayer(components.layers.getBaseProjection());
        components.layers.addLayer(layer);
        MarkerStyle style = MarkerStyle.builder().setBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)).build();
        Marker marker = new Marker(components.layers.getBaseProjection().fromWgs84(0, 0), new DefaultLabel("Evento 1001") {
            @Override
            public void onShow(GLSurfaceView view, float x, float y) {
                calls.add("shown");
            }

            @Override
            public void onHide(GLSurfaceView view) {
                calls.add("hidden");
            }
        }, style, null);
        layer.add(marker);

        MapRenderer3DFlat renderer = (MapRenderer3DFlat) components.mapRenderers.getMapRenderer();
        // requestRender does nothing here, so frames run only through the explicit onDrawFrame
        // calls below.
        renderer.setView(new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
            }
        });
        renderer.onSurfaceCreated(GL, null);
        // A 480 by 800 viewport.
        renderer.onSurfaceChanged(GL, 480, 800);
        // The culler publishes the marker on its own thread; the label is chosen once it has.
        long deadline = System.currentTimeMillis() + 5000;
        // Visible elements can be null before the first cull, hence the null check first.
        while (layer.getVisibleElements() == null || !layer.getVisibleElements().contains(marker)) {
            assertFalse("cull timed out", System.currentTimeMillis() > deadline);
            Thread.sleep(5);
        }
        // A frame with the marker visible but not yet selected; the assertion below shows that no
        // callback fires on it.
        renderer.onDrawFrame(GL);
        renderer.selectVectorElement(marker);
        // The label is shown on the frame after selection, and only once.
        renderer.onDrawFrame(GL);
        assertEquals(Arrays.asList("shown"), calls);

        renderer.deselectVectorElement();
        // The hide also happens on the next frame, not at deselectVectorElement itself.
        renderer.onDrawFrame(GL);
        assertEquals(Arrays.asList("shown", "hidden"), calls);
    }
}
