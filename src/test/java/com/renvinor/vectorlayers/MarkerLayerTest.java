/*
 * Tests MarkerLayer on a Components map. setUp installs an HTTP raster base layer on EPSG3857,
 * whose projection becomes the base projection, and adds a MarkerLayer built on it. Markers are
 * created from WGS84 longitude and latitude converted by that projection. The cull helper requests
 * the visible markers for an envelope and polls until the layer publishes them. The tests cover
 * layer wiring, culling, moving, removing and clearing, and a layer fed by a
 * QuadTreeVectorDataSource.
 */
package com.renvinor.vectorlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.geometry.Marker;
import com.renvinor.layers.Layers;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterdatasources.HTTPRasterDataSource;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderprojections.PlanarRenderProjection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.vectordatasources.QuadTreeVectorDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Markers on a map built the way MapViewFragment builds it: components, a base raster layer, then
 * marker layers, culled by the envelope of the view.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerLayerTest {
    /**
     * Each one-degree box holds exactly one of the two city markers, and BOTH_AREAS spans both
     * boxes.
     */
    private static final Envelope SAO_PAULO_AREA = new Envelope(-47, -46, -24, -23);
    private static final Envelope RIO_AREA = new Envelope(-44, -43, -23.5, -22.5);
    private static final Envelope BOTH_AREAS = new Envelope(-47, -43, -24, -22.5);

    private Components components;
    private Layers layers;
    private RasterLayer baseLayer;
    private MarkerLayer layer;

    @Before
    public void setUp() {
        components = new Components();
        layers = components.layers;
        baseLayer = new RasterLayer(new HTTPRasterDataSource(new EPSG3857(), 0, 18, "http://127.0.0.1/{zoom}/{x}/{y}.png"), 0);
        layers.setBaseLayer(baseLayer);
        // The marker layer takes the base projection, so it has to be created after setBaseLayer.
        // On a fresh Layers, getBaseProjection is null.
        layer = new MarkerLayer(layers.getBaseProjection());
        layers.addLayer(layer);
    }

    @Test
    public void baseLayerGivesTheBaseProjectionAndARenderSurfaceBuiltOnIt() {
        Layers fresh = new Components().layers;
        assertNull(fresh.getBaseProjection());

        assertSame(baseLayer.getProjection(), layers.getBaseProjection());
        RenderProjection renderProjection = components.mapRenderers.getRenderProjection();
        // The planar render surface is built on the base layer's projection object itself, hence
        // assertSame.
        assertSame(baseLayer.getProjection(), ((PlanarRenderProjection) renderProjection).getBaseProjection());

        // getAllLayers lists the base layer first and added layers after it. Raster and vector
        // layers are also listed separately.
        assertEquals(Arrays.asList(baseLayer, layer), layers.getAllLayers());
        assertEquals(Arrays.asList(baseLayer), layers.getRasterLayers());
        assertEquals(1, layers.getVectorLayers().size());
        assertSame(layer, layers.getVectorLayers().get(0));
        assertSame(components, baseLayer.getComponents());
        assertSame(components, layer.getComponents());
        assertSame(renderProjection, layer.getRenderProjection());
        assertSame(renderProjection, baseLayer.getRenderProjection());

        RasterLayer otherBase = new RasterLayer(new HTTPRasterDataSource(new EPSG3857(), 0, 18, "http://127.0.0.1/{zoom}/{x}/{y}.png"), 1);
        layers.setBaseLayer(otherBase);
        // Replacing the base layer detaches the old one, whose components go null, and puts the
        // new one first.
        assertNull(baseLayer.getComponents());
        assertEquals(Arrays.asList(otherBase, layer), layers.getAllLayers());
    }

    @Test
    public void markersAreCulledByTheViewEnvelope() throws Exception {
        Marker saoPaulo = addMarker(-46.63, -23.55);
        Marker rio = addMarker(-43.2, -22.9);

        assertSame(layer, saoPaulo.getLayer());
        // The envelope's minimum corner equals the given longitude and latitude within 1e-6.
        Envelope envelope = saoPaulo.getInternalState().envelope;
        assertEquals(-46.63, envelope.minX, 1e-6);
        assertEquals(-23.55, envelope.minY, 1e-6);

        assertEquals(Arrays.asList(saoPaulo), cull(SAO_PAULO_AREA));
        assertEquals(Arrays.asList(rio), cull(RIO_AREA));
        // Compared as sets because the order of two culled markers is not what this test checks.
        assertEquals(new HashSet<Marker>(Arrays.asList(saoPaulo, rio)), new HashSet<Marker>(cull(BOTH_AREAS)));

        assertNotNull(rio.getInternalState().activeStyle);
        assertTrue(rio.getInternalState().visible);
    }

    @Test
    public void movedMarkerIsReindexedAndKeepsItsStyle() throws Exception {
        Marker marker = addMarker(-46.63, -23.55);
        assertEquals(Arrays.asList(marker), cull(SAO_PAULO_AREA));
        // Kept to check that setMapPos replaces the internal state object rather than changing it
        // in place.
        Marker.MarkerInternalState before = marker.getInternalState();

        // The new position goes through fromWgs84 like the originals, so it lands in RIO_AREA and
        // must leave SAO_PAULO_AREA.
        marker.setMapPos(layers.getBaseProjection().fromWgs84(-43.2, -22.9));

        assertNotSame(before, marker.getInternalState());
        assertNotNull(marker.getInternalState().activeStyle);
        assertTrue(marker.getInternalState().visible);
        assertEquals(-43.2, marker.getInternalState().envelope.minX, 1e-6);
        assertTrue(cull(SAO_PAULO_AREA).isEmpty());
        assertEquals(Arrays.asList(marker), cull(RIO_AREA));
    }

    @Test
    public void removedAndClearedMarkersLeaveTheLayer() throws Exception {
        Marker event = addMarker(-46.63, -23.55);
        Marker position = addMarker(-46.64, -23.56);

        layer.remove(event);
        assertNull(event.getLayer());
        // Removing a marker clears both its layer and its data-source links.
        assertNull(event.getDataSource());
        assertEquals(Arrays.asList(position), cull(SAO_PAULO_AREA));

        layer.clear();
        assertNull(position.getLayer());
        assertTrue(cull(BOTH_AREAS).isEmpty());

        layer.add(event);
        assertEquals(Arrays.asList(event), cull(SAO_PAULO_AREA));
    }

    @Test
    public void aMarkerShownFromAQuadtreeSourceIsRemovedFromIt() throws Exception {
        QuadTreeVectorDataSource<Marker> source = new QuadTreeVectorDataSource<Marker>(layers.getBaseProjection());
        // This layer shows what the source holds, so removal goes through source.removeAll and the
        // next cull reflects it.
        MarkerLayer sourced = new MarkerLayer(source);
        layers.addLayer(sourced);
        Marker marker = marker(-46.63, -23.55);
        source.add(marker);
        // The whole-world envelope rules out a miss by position, so only membership in the source
        // decides the result.
        assertEquals(Arrays.asList(marker), cull(sourced, new Envelope(-180, 180, -90, 90)));
        assertSame(sourced, marker.getLayer());

        source.removeAll(Arrays.asList(marker));
        assertTrue(source.getAll().isEmpty());
        assertTrue(cull(sourced, new Envelope(-180, 180, -90, 90)).isEmpty());
    }

    private Marker addMarker(double lon, double lat) {
        Marker marker = marker(lon, lat);
        layer.add(marker);
        return marker;
    }

    private Marker marker(double lon, double lat) {
        MarkerStyle.Builder builder = MarkerStyle.builder();
        builder.setBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        builder.setSize(0.5f);
        builder.setColor(Color.WHITE);
        MapPos position = layers.getBaseProjection().fromWgs84(lon, lat);
        return new Marker(position, new DefaultLabel("id", "type"), builder.build(), layer);
    }

    private List<Marker> cull(Envelope envelope) throws InterruptedException {
        return cull(layer, envelope);
    }

    /**
     * Runs the layer's cull for the envelope at zoom 10 and waits for the list it publishes.
     */
    private static List<Marker> cull(MarkerLayer culled, Envelope envelope) throws InterruptedException {
        double[] identity = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        float[] projection = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        // Uses an identity view and projection with the eye at (0,0,1) looking at the origin. The
        // last argument, 10, is the zoom.
        CameraState camera = new CameraState(new Point3D(0, 0, 1), new Point3D(), new Vector3D(0, 1, 0), identity, projection, 0, 90, 10);
        // Clearing the list first makes the loop wait for this cull's result rather than a list
        // left by an earlier call.
        culled.setVisibleElements(null);
        culled.calculateVisibleElements(new CullState(envelope, camera, culled.getRenderProjection()));
        // Polls every 5 ms for up to five seconds; a list still null after the deadline fails the
        // test.
        long deadline = System.currentTimeMillis() + 5000;
        while (culled.getVisibleElements() == null) {
            assertFalse("cull timed out", System.currentTimeMillis() > deadline);
            Thread.sleep(5);
        }
        return culled.getVisibleElements();
    }
}
