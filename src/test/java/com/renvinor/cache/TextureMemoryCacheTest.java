/*
 * Runs TextureMemoryCache through its lifecycle. A bitmap is added and createAndDeleteTextures
 * uploads it and returns how many textures it made. Then clear or removeRange must make get return
 * 0 at once, and later calls must delete the texture id exactly once. The GL proxy hands out ids
 * 1, 2 and so on from a counter and logs each id passed to glDeleteTextures.
 */
package com.renvinor.cache;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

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
 * Texture bookkeeping as the renderer drives it: tiles added, uploaded one per frame, then dropped.
 * No GL runs here; the GL stand-in hands out texture ids and records the deletions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureMemoryCacheTest {
    private final List<Integer> deleted = new ArrayList<>();
    /**
     * Holds the last id handed out; the first glGenTextures gets 1, which is why get(7) is
     * expected to be 1.
     */
    private final int[] lastId = { 0 };
    /**
     * args[1] is the id array and args[2] the offset into it, so each glGenTextures call fills
     * exactly one slot.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
        if (method.getName().equals("glGenTextures")) {
            ((int[]) args[1])[(Integer) args[2]] = ++lastId[0];
        } else if (method.getName().equals("glDeleteTextures")) {
            deleted.add(((int[]) args[1])[(Integer) args[2]]);
        }
        return null;
    });

    @Test
    public void clearedTexturesAreNoLongerHandedOutAndAreDeleted() {
        TextureMemoryCache cache = uploaded(7);
        assertEquals(1, cache.get(7));

        cache.clear();
        assertEquals(0, cache.get(7));
        // Deletion needs GL, so it can only happen in later createAndDeleteTextures calls; three
        // frames give it the chance and also show that nothing is deleted twice.
        frames(cache, 3);
        assertEquals(0, cache.get(7));
        // Exactly one deletion, of id 1, across the clear and all three frames.
        assertEquals(Arrays.asList(1), deleted);
    }

    @Test
    public void texturesInARemovedRangeAreDeleted() {
        TextureMemoryCache cache = uploaded(7);
        // The range 0 to 10 contains key 7.
        cache.removeRange(0, 10);
        assertEquals(0, cache.get(7));
        frames(cache, 3);
        assertEquals(Arrays.asList(1), deleted);
    }

    private TextureMemoryCache uploaded(long key) {
        TextureMemoryCache cache = new TextureMemoryCache();
        // 1 << 20 is 1,048,576, far above the 64 pixel bytes of a 4x4 ARGB_8888 bitmap, so nothing
        // is evicted.
        cache.setSize(1 << 20);
        cache.add(key, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The first frame must create exactly one texture, which the counter makes id 1.
        assertEquals(1, cache.createAndDeleteTextures(gl));
        return cache;
    }

    private void frames(TextureMemoryCache cache, int count) {
        for (int i = 0; i < count; i++) {
            cache.createAndDeleteTextures(gl);
        }
    }
}
