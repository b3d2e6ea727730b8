/*
 * Builds a map with an EPSG3857 base layer and places a model, read from bytes written here, in an
 * NMLModelLayer. The model is then rotated 45 degrees about the vertical axis. Its internal
 * envelope, in degrees, must match the rotated 20 by 2 m footprint in width and height.
 */
package com.renvinor.geometry;

import static org.junit.Assert.assertEquals;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.Envelope;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterdatasources.HTTPRasterDataSource;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 3D model on a map built as MapViewFragment builds it: its envelope, by which it is culled and
 * clicked, covers the model as placed.
 */
@RunWith(RobolectricTestRunner.class)
public class NMLModelTest {

    @Test
    public void theEnvelopeOfARotatedModelCoversAllItsCorners() throws Exception {
        Components components = new Components();
        // Both the model layer and the model's position take the base layer's projection.
        components.layers.setBaseLayer(new RasterLayer(new HTTPRasterDataSource(new EPSG3857(), 0, 18, "http://127.0.0.1/{zoom}/{x}/{y}.png"), 0));
        NMLModelLayer layer = new NMLModelLayer(components.layers.getBaseProjection());
        components.layers.addLayer(layer);
        // A box 20 m long and 2 m wide, turned 45 degrees about the vertical.
        byte[] model = model(-10, -1, 0, 10, 1, 2, 10, -1, 0);
        NMLModel building = new NMLModel(components.layers.getBaseProjection().fromWgs84(-34.9, -8.05), null,
                new StyleSet<ModelStyle>(new ModelStyle(new Color(0xffffffff))), new ByteArrayInputStream(model), null);
        layer.add(building);
        building.setRotation(new Vector3D(0, 0, 1), 45);

        Envelope envelope = building.getInternalEnvelope();
        // A 45-degree turn maps (x, y) to ((x - y)/√2, (x + y)/√2), so corner (10, 1) reaches y =
        // 11/√2 and (10, -1) reaches x = 11/√2, about 7.78 m. The width of 2 · 11/√2 also counts
        // (-10, 1), which is a box corner but not a vertex.
        double halfSide = 11 / Math.sqrt(2);
        // 180 / (π · 6378137), about 8.98e-6 degrees per metre.
        double degreesPerMeter = 180 / (Math.PI * 6378137.0);
        // At latitude 8.05 degrees a metre spans 1/cos(8.05°) times as many degrees of longitude;
        // cos is even, so the southern sign makes no difference.
        assertEquals(2 * halfSide * degreesPerMeter / Math.cos(Math.toRadians(8.05)), envelope.maxX - envelope.minX, 1e-7);
        // The height, in degrees of latitude, has no latitude factor.
        assertEquals(2 * halfSide * degreesPerMeter, envelope.maxY - envelope.minY, 1e-7);
    }

    /** The model file: one mesh whose positions are the given x, y, z triples. */
    private static byte[] model(float... positions) {
        // Each position becomes 4 little-endian bytes; 9 floats make 36 bytes.
        ByteBuffer floats = ByteBuffer.allocate(positions.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float position : positions) {
            floats.putFloat(position);
        }
        ByteArrayOutputStream mesh = new ByteArrayOutputStream();
        // Five fixed bytes, the last being the float byte count cast to one byte, which would wrap
        // above 255; here it is 36.
        mesh.write(new byte[] { 0x0a, 1, 'm', 0x12, (byte) floats.capacity() }, 0, 5);
        mesh.write(floats.array(), 0, floats.capacity());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(0x0a);
        // The mesh length is also written as a single byte: 5 + 36 = 41, so the file is 43 bytes
        // long.
        file.write(mesh.size());
        file.write(mesh.toByteArray(), 0, mesh.size());
        return file.toByteArray();
    }
}
