/*
 * Draws the backdrop of each frame: a full-screen image, then a sky band placed at the projected
 * horizon, then the render surface mesh in a color or a texture. Bitmaps arrive from any thread
 * through a TextureSlot and become GL textures only inside draw, on the GL thread. The
 * screen-space parts swap in identity matrices for a moment, while the mesh uses the camera
 * matrices already loaded.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;

import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Options;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.utils.Const;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.utils.TriangleMesh;
import com.renvinor.utils.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws what lies behind the map layers, in this order: the background image filling the
 * screen, the sky above the horizon and the background plane, the whole render surface under
 * the tiles. Each follows its draw mode in Options; DRAW_BACKDROP_BITMAP makes the image or the
 * sky turn with the map rotation.
 */
public class SkyRenderer {

    /**
     * A bitmap set from any thread and its texture, made on the GL thread.
     */
    private static class TextureSlot {
        /**
         * The setters write this field on any thread, and volatile lets the GL thread see the
         * newest reference. The other two fields are touched only by getTexture.
         */
        volatile Bitmap bitmap;
        Bitmap uploadedBitmap;
        int textureId;

        /**
         * A texture is re-uploaded whenever the reference changes, even for a different Bitmap
         * with the same pixels. Setting null deletes the texture and returns 0, which draw treats
         * as nothing to draw.
         */
        int getTexture(GL10 gl) {
            Bitmap current = bitmap;
            if (current != uploadedBitmap) {
                GLUtils.deleteTexture(gl, textureId);
                textureId = 0;
                uploadedBitmap = current;
                if (current != null) {
                    Bitmap pow2Bitmap = Bitmap.createScaledBitmap(current, Utils.upperPow2(current.getWidth()), Utils.upperPow2(current.getHeight()), true);
                    textureId = GLUtils.buildTexture(gl, pow2Bitmap);
                    // Repeat wrapping lets the rotation shift in drawScreenQuad push u past 1 so
                    // the image wraps around rather than smearing its edge.
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
                    // Only the scaled copy is recycled. The caller's bitmap stays referenced by
                    // the slot for the next comparison and for its size.
                    if (pow2Bitmap != current) {
                        pow2Bitmap.recycle();
                    }
                }
            }
            return textureId;
        }
    }

    private final ProjectionStrategy renderSurface;
    private final RenderProjection renderProjection;
    private final Options options;

    private final TextureSlot skyTexture = new TextureSlot();
    private final TextureSlot planeTexture = new TextureSlot();
    private final TextureSlot imageTexture = new TextureSlot();

    private final FloatBuffer quadVertices = newFloatBuffer(8);
    private final FloatBuffer quadTexCoords = newFloatBuffer(8);

    /**
     * These are built lazily on the first plane draw. The indices and texture coordinates never
     * change, but the vertices are rebuilt every frame relative to the camera.
     */
    private TriangleMesh planeMesh;
    private FloatBuffer planeTexCoords;
    private ShortBuffer planeIndices;
    private final FloatVertexBuffer planeVertices = new FloatVertexBuffer();

    public SkyRenderer(MapRenderer mapRenderer, ProjectionStrategy renderSurface, Options options) {
        this.renderSurface = renderSurface;
        this.renderProjection = renderSurface.getRenderProjection();
        this.options = options;
    }

    public void setSkyBitmap(Bitmap bitmap) {
        skyTexture.bitmap = bitmap;
    }

    public void setBackgroundPlaneBitmap(Bitmap bitmap) {
        planeTexture.bitmap = bitmap;
    }

    public void setBackgroundImageBitmap(Bitmap bitmap) {
        imageTexture.bitmap = bitmap;
    }

    /**
     * Draws with the camera matrices already loaded in GL (the modelview without translation).
     */
    public void draw(GL10 gl, CameraState cameraState, int width, int height) {
        int imageMode = options.getBackgroundImageDrawMode();
        if (imageMode == Options.DRAW_BITMAP || imageMode == Options.DRAW_BACKDROP_BITMAP) {
            int texture = imageTexture.getTexture(gl);
            if (texture != 0) {
                // A rotation of 90 shifts u by 0.25, so the image scrolls a quarter of its width
                // per quarter turn.
                float shift = imageMode == Options.DRAW_BACKDROP_BITMAP ? cameraState.rotationDeg / 360 : 0;
                drawScreenQuad(gl, texture, -1, 1, shift);
            }
        }

        int skyMode = options.getSkyDrawMode();
        if (skyMode == Options.DRAW_BITMAP || skyMode == Options.DRAW_BACKDROP_BITMAP) {
            int texture = skyTexture.getTexture(gl);
            Float horizonY = calculateHorizonY(cameraState);
            if (texture != 0 && horizonY != null) {
                // Dividing tan(offset) by Const.HALF_FOV_TAN_Y turns the angle into screen units,
                // so a positive offset starts the band below the horizon.
                float bottom = horizonY - (float) Math.tan(Math.toRadians(options.getSkyOffset())) / Const.HALF_FOV_TAN_Y;
                // The size comes from the uploaded bitmap so it matches the texture. That bitmap
                // is non-null here because texture is non-zero.
                Bitmap bitmap = skyTexture.uploadedBitmap;
                // Keeps the bitmap's aspect ratio across the full screen width. A 512x128 bitmap
                // on a 1000x500 screen gives 2 * 1000 * 128 / 512 / 500 = 1, which is half the
                // screen height.
                float bandHeight = 2.0f * width * bitmap.getHeight() / bitmap.getWidth() / height;
                float shift = skyMode == Options.DRAW_BACKDROP_BITMAP ? cameraState.rotationDeg / 360 : 0;
                if (bottom < 1) {
                    drawScreenQuad(gl, texture, bottom, bottom + bandHeight, shift);
                }
            }
        }

        int planeMode = options.getBackgroundPlaneDrawMode();
        if (planeMode == Options.DRAW_COLOR) {
            Color color = options.getBackgroundPlaneColor();
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            // The color is sent with premultiplied alpha, so a = 0.5 with r = 1 sends 0.5 as red.
            gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
            drawPlane(gl, cameraState);
        } else if (planeMode == Options.DRAW_BITMAP || planeMode == Options.DRAW_BACKDROP_BITMAP) {
            int texture = planeTexture.getTexture(gl);
            if (texture != 0) {
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glColor4f(1, 1, 1, 1);
                drawPlane(gl, cameraState);
            }
        }

        // Restores the state the following draws start from, since the color branch above leaves
        // texturing and the texture-coordinate array off.
        gl.glColor4f(1, 1, 1, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Screen y (-1 bottom, 1 top) of the horizon straight ahead, or null when the camera looks
     * straight down or away from it.
     */
    private Float calculateHorizonY(CameraState cameraState) {
        Vector3D look = new Vector3D(cameraState.cameraPos, cameraState.focusPoint);
        Vector3D up = renderProjection.getNormal(cameraState.focusPoint);
        double lookUp = Vector3D.dotProduct(look, up);
        // Removing the up component leaves the horizontal direction the camera faces.
        Vector3D ahead = new Vector3D(look.x - lookUp * up.x, look.y - lookUp * up.y, look.z - lookUp * up.z);
        // When the camera looks straight down, almost nothing remains once the vertical part is
        // removed, so there is no horizon ahead.
        if (ahead.getLength() < 1e-6 * look.getLength()) {
            return null;
        }
        double[] mvp = cameraState.modelviewProjectionMatrix;
        // The direction is projected with w = 0, using rows 1 and 3 of the column-major matrix
        // without their translation terms. This gives the vanishing point straight ahead, which
        // lies on the horizon.
        double clipY = mvp[1] * ahead.x + mvp[5] * ahead.y + mvp[9] * ahead.z;
        double clipW = mvp[3] * ahead.x + mvp[7] * ahead.y + mvp[11] * ahead.z;
        if (clipW <= 0) {
            return null;
        }
        return (float) (clipY / clipW);
    }

    /**
     * Draws the texture across the whole screen width, between the given screen heights.
     */
    private void drawScreenQuad(GL10 gl, int texture, float bottom, float top, float shiftU) {
        // The vertices are in triangle-strip order (bottom-left, bottom-right, top-left,
        // top-right) and span the screen width from -1 to 1.
        quadVertices.put(0, -1).put(1, bottom).put(2, 1).put(3, bottom).put(4, -1).put(5, top).put(6, 1).put(7, top);
        // v is 1 at the bottom and 0 at the top because bitmap rows start at the top.
        quadTexCoords.put(0, shiftU).put(1, 1).put(2, shiftU + 1).put(3, 1).put(4, shiftU).put(5, 0).put(6, shiftU + 1).put(7, 0);

        // With identity matrices the vertices are screen coordinates. Both matrices are pushed so
        // the camera matrices return afterwards.
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, quadVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, quadTexCoords);
        gl.glColor4f(1, 1, 1, 1);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPopMatrix();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    /**
     * Draws the surface mesh with the current color and texture, camera-relative, without writing
     * depth so the tiles at the same depth still pass.
     */
    private void drawPlane(GL10 gl, CameraState cameraState) {
        if (planeMesh == null) {
            planeMesh = renderSurface.buildMesh();
            float[] texCoords = planeMesh.getTexCoords();
            planeTexCoords = newFloatBuffer(texCoords.length);
            planeTexCoords.put(texCoords).position(0);
            short[] indices = planeMesh.getTriangleIndices();
            // Each short takes two bytes, and GL reads them as unsigned shorts, so the mesh can
            // index at most 65536 vertices.
            planeIndices = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            planeIndices.put(indices).position(0);
        }

        Point3D cameraPos = cameraState.cameraPos;
        double[] vertices = planeMesh.getVertices();
        planeVertices.clear();
        for (int i = 0; i < vertices.length; i += 3) {
            // Subtracting the camera position in double precision before the float cast keeps
            // vertices near the camera precise, matching a modelview loaded without translation.
            planeVertices.add((float) (vertices[i] - cameraPos.x), (float) (vertices[i + 1] - cameraPos.y), (float) (vertices[i + 2] - cameraPos.z));
        }

        // Depth writes stay off only for this draw, and the mask is set back to true afterwards.
        gl.glDepthMask(false);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, planeVertices.build(0, planeVertices.size()));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, planeTexCoords);
        gl.glDrawElements(GL10.GL_TRIANGLES, planeIndices.capacity(), GL10.GL_UNSIGNED_SHORT, planeIndices);
        gl.glDepthMask(true);
    }

    private static FloatBuffer newFloatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
