package com.renvinor.components;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap with the texture coordinates of the part to draw and the size to draw it at.
 * texCoords holds the corners (u, v) in the order lower-left, lower-right, upper-left,
 * upper-right, the triangle-strip order of the quad that GLUtils.drawTexturedQuad draws. The
 * units of width and height depend on the user: screen pixels for labels, zoom-0 render units for
 * marker, point and line styles.
 */
public class TextureInfo {
    public final Bitmap bitmap;
    public final float[] texCoords;
    public final FloatBuffer texCoordBuf;
    public final float width;
    public final float height;

    public TextureInfo(Bitmap bitmap, float[] texCoords, float width, float height) {
        this.bitmap = bitmap;
        this.texCoords = texCoords;
        this.width = width;
        this.height = height;

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        this.texCoordBuf = byteBuffer.asFloatBuffer();
        this.texCoordBuf.put(texCoords);
        ((Buffer) this.texCoordBuf).position(0);
    }
}
