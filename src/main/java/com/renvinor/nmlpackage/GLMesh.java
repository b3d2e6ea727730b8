/*
 * Turns one parsed NML mesh into direct, native-order buffers that GL ES 1.x client-side arrays
 * can read, and draws them as one triangle list. The constructor copies the positions, keeps
 * texture coordinates only when there are at least two per vertex, writes a 4-byte color for each
 * vertex's pick id, and computes the axis-aligned bounds that GLModel merges. draw turns on the
 * client states its mode needs, issues one glDrawArrays call, and then turns the texture and color
 * arrays off again, leaving the vertex array enabled.
 */
package com.renvinor.nmlpackage;

import com.renvinor.utils.ColorUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Vertex buffers of an NML mesh, drawn as a triangle list.
 */
public class GLMesh {

    public enum DrawMode {
        /**
         * Textured, in white.
         */
        DRAW_NORMAL,
        /**
         * Untextured, in the current GL color.
         */
        DRAW_CONST,
        /**
         * Untextured, each vertex colored with its encoded vertex id.
         */
        DRAW_VERTEX_IDS
    }

    private final String textureId;
    private final int vertexCount;
    private final FloatBuffer positions;
    private final FloatBuffer texCoords;
    private final ByteBuffer idColors;
    private final float[] boundsMin = new float[3];
    private final float[] boundsMax = new float[3];

    public GLMesh(NMLPackage.Mesh mesh) {
        textureId = mesh.getTextureId();
        float[] positionArray = mesh.getPositions();
        // Positions are interleaved x, y, z, so a trailing partial vertex is dropped from the
        // count: 10 floats give 3 vertices, and draw never reads the tenth float.
        vertexCount = positionArray.length / 3;
        positions = newFloatBuffer(positionArray);

        float[] texCoordArray = mesh.getTexCoords();
        // Three vertices need at least 6 texture floats; with fewer, texCoords is null and draw
        // falls back to untextured even in DRAW_NORMAL.
        texCoords = texCoordArray.length >= vertexCount * 2 ? newFloatBuffer(texCoordArray) : null;

        int[] vertexIds = mesh.getVertexIds();
        // 4 bytes (RGBA) per vertex, allocated direct and in native order so GL can read it as a
        // client array.
        idColors = ByteBuffer.allocateDirect(vertexCount * 4).order(ByteOrder.nativeOrder());
        byte[] color = new byte[4];
        for (int i = 0; i < vertexCount; i++) {
            // Vertices past the end of the id list get id 0, so a mesh without vertex_ids colors
            // every vertex with the encoding of 0.
            ColorUtils.encodeIntAsColor(i < vertexIds.length ? vertexIds[i] : 0, color);
            idColors.put(color);
        }
        // Rewind after the puts so glColorPointer starts at the first vertex's color.
        idColors.position(0);

        for (int axis = 0; axis < 3; axis++) {
            // Start at the opposite extremes so the first vertex sets both bounds; an empty mesh
            // keeps 0 on every axis instead of MAX and -MAX.
            boundsMin[axis] = vertexCount > 0 ? Float.MAX_VALUE : 0;
            boundsMax[axis] = vertexCount > 0 ? -Float.MAX_VALUE : 0;
        }
        // i % 3 is the axis of the interleaved value: index 4 is the y of vertex 1.
        for (int i = 0; i < vertexCount * 3; i++) {
            boundsMin[i % 3] = Math.min(boundsMin[i % 3], positionArray[i]);
            boundsMax[i % 3] = Math.max(boundsMax[i % 3], positionArray[i]);
        }
    }

    /**
     * Draws the mesh; texture may be null, and is used only in DRAW_NORMAL mode.
     */
    public void draw(GL10 gl, DrawMode mode, GLTexture texture) {
        // An empty mesh returns before touching any GL state.
        if (vertexCount == 0) {
            return;
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, positions);

        // Texture id 0 means GLTexture has not uploaded, failed to decode, or was released; in any
        // of these cases the mesh is drawn untextured.
        boolean textured = mode == DrawMode.DRAW_NORMAL && texture != null && texture.getTextureId() != 0 && texCoords != null;
        if (textured) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getTextureId());
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        } else {
            // Turned off explicitly so texturing left on by other drawing does not apply to an
            // untextured mode.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        if (mode == DrawMode.DRAW_VERTEX_IDS) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, idColors);
        } else {
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
            if (mode == DrawMode.DRAW_NORMAL) {
                // White is set only for DRAW_NORMAL; DRAW_CONST keeps whatever color the caller
                // set.
                gl.glColor4f(1, 1, 1, 1);
            }
        }

        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexCount);

        // Undo the texture state so the next mesh or layer starts untextured.
        if (textured) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        // The color array is off on exit in every mode.
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    String getTextureId() {
        return textureId;
    }

    /**
     * Returns the internal array itself, so callers must not modify it.
     */
    float[] getBoundsMin() {
        return boundsMin;
    }

    float[] getBoundsMax() {
        return boundsMax;
    }

    /**
     * 4 bytes per float; the position is reset to 0 after filling so GL reads from the first
     * value.
     */
    private static FloatBuffer newFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
