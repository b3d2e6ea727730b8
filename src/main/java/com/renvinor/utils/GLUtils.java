package com.renvinor.utils;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture and drawing helpers for OpenGL ES 1.x.
 */
public class GLUtils {
    private static final int MAX_VERTEX_BUFFER_SIZE = 65535;

    /** Unit quad centred on the origin, as a triangle strip: (-,-), (+,-), (-,+), (+,+). */
    private static final FloatBuffer QUAD_VERTICES;
    static {
        float[] vertices = {
                -0.5f, -0.5f, 0,
                0.5f, -0.5f, 0,
                -0.5f, 0.5f, 0,
                0.5f, 0.5f, 0
        };
        QUAD_VERTICES = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        QUAD_VERTICES.put(vertices);
        ((Buffer) QUAD_VERTICES).position(0);
    }

    /**
     * Creates a texture with linear filtering and no mipmaps and leaves it bound.
     */
    public static int buildTexture(GL10 gl, Bitmap bitmap) {
        int textureId = genTexture(gl);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        return textureId;
    }

    /**
     * Creates a mipmapped texture and leaves it bound. A bitmap whose sides are not powers of two
     * is stretched to the next power of two first, so texture coordinates 0..1 still cover it.
     * The given bitmap is not recycled.
     */
    public static int buildMipmaps(GL10 gl, Bitmap bitmap) {
        int textureId = genTexture(gl);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        int width = Utils.upperPow2(bitmap.getWidth());
        int height = Utils.upperPow2(bitmap.getHeight());
        Bitmap level = bitmap;
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            level = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int levelIndex = 0;
        while (true) {
            android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, levelIndex, level, 0);
            if (width == 1 && height == 1) {
                break;
            }
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
            Bitmap next = Bitmap.createScaledBitmap(level, width, height, true);
            if (level != bitmap) {
                level.recycle();
            }
            level = next;
            levelIndex++;
        }
        if (level != bitmap) {
            level.recycle();
        }
        return textureId;
    }

    /**
     * Id 0 (no texture) is ignored.
     */
    public static void deleteTexture(GL10 gl, int textureId) {
        if (textureId != 0) {
            gl.glDeleteTextures(1, new int[] { textureId }, 0);
        }
    }

    /**
     * Draws the texture on a unit quad centred on the origin of the current modelview, with
     * texCoords given per corner in the order (-,-), (+,-), (-,+), (+,+). Leaves texturing and the
     * vertex and texture coordinate arrays enabled.
     */
    public static void drawTexturedQuad(GL10 gl, int textureId, FloatBuffer texCoords) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, QUAD_VERTICES);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Largest number of vertices drawn in one call. It is a multiple of 3 so that no triangle is
     * split between two calls.
     */
    public static int getMaxVertexBufferSize(GL10 gl) {
        return MAX_VERTEX_BUFFER_SIZE;
    }

    /**
     * Reads a rectangle of the framebuffer (x, y from the lower-left corner) into a bitmap, with
     * the top row of the rectangle as the first bitmap row.
     */
    public static Bitmap saveSurfaceBitmap(GL10 gl, int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int targetRow = height - 1 - row;
            for (int col = 0; col < width; col++) {
                int i = (row * width + col) * 4;
                int r = buffer.get(i) & 0xff;
                int g = buffer.get(i + 1) & 0xff;
                int b = buffer.get(i + 2) & 0xff;
                int a = buffer.get(i + 3) & 0xff;
                pixels[targetRow * width + col] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int genTexture(GL10 gl) {
        int[] textureIds = new int[1];
        gl.glGenTextures(1, textureIds, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        return textureIds[0];
    }
}
