/*
 * Checks that PickBuffer maps each id it hands out back to the element added with it. Two markers
 * are registered, then pick is given a GL10 proxy whose glReadPixels writes the color encoded from
 * one id, so each pick can resolve only through that color.
 */
package com.renvinor.renderers.quadtree;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.renvinor.components.MapPos;
import com.renvinor.geometry.Marker;
import com.renvinor.style.MarkerStyle;
import com.renvinor.utils.ColorUtils;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Picking reads back the color an element was drawn with; no GL runs here, so the GL stand-in
 * returns that color for the pixel read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickBufferTest {

    @Test
    public void aNewBufferPicksTheElementWhoseIdWasDrawn() {
        PickBuffer picker = new PickBuffer();
        Marker first = marker();
        Marker second = marker();
        int firstId = picker.add(first);
        int secondId = picker.add(second);

        assertSame(first, picker.pick(drawn(firstId), 10, 10));
        assertSame(second, picker.pick(drawn(secondId), 10, 10));
    }

    private static GL10 drawn(int id) {
        // The dynamic proxy implements every GL10 method; every call other than glReadPixels does
        // nothing and returns null.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
            if (method.getName().equals("glReadPixels")) {
                byte[] color = new byte[4];
                // args[6] is the pixels buffer of glReadPixels(x, y, width, height, format, type,
                // pixels). The four color bytes are written there, and the position is reset to 0
                // so pick reads them from the start.
                ColorUtils.encodeIntAsColor(id, color);
                ((ByteBuffer) args[6]).put(color).position(0);
            }
            return null;
        });
    }

    private static Marker marker() {
        MarkerStyle style = MarkerStyle.builder().setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build();
        return new Marker(new MapPos(0, 0), null, style, null);
    }
}
