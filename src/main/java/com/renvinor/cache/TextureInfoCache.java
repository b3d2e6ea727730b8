package com.renvinor.cache;

import com.renvinor.components.TextureInfo;
import com.renvinor.utils.GLUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL textures of style TextureInfos (marker, point and line bitmaps), made on first use and kept
 * while their estimated size fits the capacity. The least recently used ones beyond it are deleted
 * by the next createAndDeleteTextures call, so a texture bound during a frame stays valid until
 * that frame is drawn. TextureInfos are told apart by identity.
 */
public class TextureInfoCache {
    private static class TextureEntry {
        final int textureId;
        final int byteSize;

        TextureEntry(int textureId, int byteSize) {
            this.textureId = textureId;
            this.byteSize = byteSize;
        }
    }

    private final int capacity;
    private int usedBytes;
    private final LinkedHashMap<TextureInfo, TextureEntry> textures = new LinkedHashMap<TextureInfo, TextureEntry>(16, 0.75f, true);
    private final List<Integer> texturesToDelete = new ArrayList<Integer>();

    public TextureInfoCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Returns the texture id for the TextureInfo's bitmap, uploading it with mipmaps if needed.
     */
    public int getTexture(GL10 gl, TextureInfo textureInfo) {
        TextureEntry entry = textures.get(textureInfo);
        if (entry != null) {
            return entry.textureId;
        }

        int textureId = GLUtils.buildMipmaps(gl, textureInfo.bitmap);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Mipmaps are estimated to add a third to the bitmap's size.
        int byteSize = (int) (textureInfo.bitmap.getRowBytes() * textureInfo.bitmap.getHeight() * 1.33f);
        textures.put(textureInfo, new TextureEntry(textureId, byteSize));
        usedBytes += byteSize;

        // The texture just added is never evicted here, even when it alone exceeds the capacity.
        Iterator<Map.Entry<TextureInfo, TextureEntry>> it = textures.entrySet().iterator();
        while (usedBytes > capacity && textures.size() > 1) {
            TextureEntry eldest = it.next().getValue();
            it.remove();
            usedBytes -= eldest.byteSize;
            texturesToDelete.add(eldest.textureId);
        }
        return textureId;
    }

    /**
     * Deletes the textures evicted since the last call.
     */
    public void createAndDeleteTextures(GL10 gl) {
        for (int textureId : texturesToDelete) {
            GLUtils.deleteTexture(gl, textureId);
        }
        texturesToDelete.clear();
    }

    /**
     * A new GL context has none of the old textures: forgets them without deleting.
     */
    public void onSurfaceCreated(GL10 gl) {
        textures.clear();
        texturesToDelete.clear();
        usedBytes = 0;
    }
}
