/*
 * Holds one parsed NML texture and turns it into a GL texture on demand. upload decodes the image
 * bytes with BitmapFactory, builds a mipmapped texture through GLUtils and records its size;
 * release deletes it and zeroes the id and size.
 */
package com.renvinor.nmlpackage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.log.Log;
import com.renvinor.utils.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL texture of an NML texture image.
 */
public class GLTexture {
    private final NMLPackage.Texture texture;
    private int textureId;
    private int textureSize;

    public GLTexture(NMLPackage.Texture texture) {
        this.texture = texture;
    }

    public void upload(GL10 gl) {
        // Releasing first means a repeated upload frees the old texture, and a decode failure
        // leaves id 0.
        release(gl);
        byte[] image = texture.getImage();
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            Log.error("GLTexture: cannot decode texture " + texture.getId());
            return;
        }
        textureId = GLUtils.buildMipmaps(gl, bitmap);
        // Counts only the base level at 4 bytes per pixel: 256 by 128 gives 131072.
        textureSize = bitmap.getWidth() * bitmap.getHeight() * 4;
        bitmap.recycle();
    }

    public void release(GL10 gl) {
        GLUtils.deleteTexture(gl, textureId);
        textureId = 0;
        textureSize = 0;
    }

    /**
     * Bytes the uploaded texture takes, 0 before upload.
     */
    public int getTextureSize() {
        return textureSize;
    }

    int getTextureId() {
        return textureId;
    }
}
