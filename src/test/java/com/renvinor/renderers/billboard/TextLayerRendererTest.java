/*
 * Places two Texts with the same words and style in a TextLayer, sets them visible directly, and
 * runs TextLayerRenderer.update twice and then release. The GL proxy records every generated and
 * deleted texture id. Only one texture may be generated over both updates, and release must delete
 * exactly the ids that were generated.
 */
package com.renvinor.renderers.billboard;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.geometry.Text;
import com.renvinor.projections.EPSG3857;
import com.renvinor.projections.Projection;
import com.renvinor.rasterdatasources.HTTPRasterDataSource;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.style.StyleSet;
import com.renvinor.style.TextStyle;
import com.renvinor.vectorlayers.TextLayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Text textures as the renderer keeps them between frames. No GL runs here; the GL stand-in hands
 * out texture ids and records the deletions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayerRendererTest {
    private final List<Integer> made = new ArrayList<>();
    private final List<Integer> deleted = new ArrayList<>();
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
        if (method.getName().equals("glGenTextures")) {
            // Each glGenTextures stores the next id, counting from 1, into the slot at the offset,
            // and logs the stored value.
            made.add(((int[]) args[1])[(Integer) args[2]] = made.size() + 1);
        } else if (method.getName().equals("glDeleteTextures")) {
            deleted.add(((int[]) args[1])[(Integer) args[2]]);
        }
        return null;
    });

    @Test
    public void textsWithTheSameWordsAndStyleShareOneTextureThatIsReleased() {
        Components components = new Components();
        components.layers.setBaseLayer(new RasterLayer(new HTTPRasterDataSource(new EPSG3857(), 0, 18, "http://127.0.0.1/{zoom}/{x}/{y}.png"), 0));
        Projection projection = components.layers.getBaseProjection();
        TextLayer layer = new TextLayer(projection);
        components.layers.addLayer(layer);
        // Opaque black text; the same StyleSet instance is shared by both texts.
        StyleSet<TextStyle> style = new StyleSet<TextStyle>(new TextStyle(new Color(0xff000000), 20, Typeface.DEFAULT, 0, true, 0));
        // Two positions about 0.01 degree apart carrying the same word.
        List<Text> texts = Arrays.asList(new Text(projection.fromWgs84(-34.90, -8.05), null, "Hospital", style, null),
                new Text(projection.fromWgs84(-34.91, -8.06), null, "Hospital", style, null));
        layer.addAll(texts);
        for (Text text : texts) {
            text.setActiveStyle(10);
        }
        // Set directly, so no culler thread is needed.
        layer.setVisibleElements(texts);

        TextLayerRenderer renderer = new TextLayerRenderer(layer, layer.getRenderProjection());
        renderer.update(gl);
        // The second update makes no new texture: made stays [1], so one texture serves both texts
        // and is kept between frames.
        renderer.update(gl);
        assertEquals(Arrays.asList(1), made);
        renderer.release(gl);
        // release deletes every id that was made, here just 1.
        assertEquals(made, deleted);
    }
}
