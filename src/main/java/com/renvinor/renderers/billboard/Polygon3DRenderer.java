/*
 * Draws the layer's visible 3D polygons as one flat list of triangles, rebuilt from scratch on
 * each draw() or drawPicking() call with the vertices shifted relative to the camera.
 * buildBuffers() fills a shared vertex buffer, together with a shaded color buffer or, when a
 * PickBuffer is given, a buffer of pick-id colors. The draw methods then send that data in chunks
 * no larger than the GL vertex limit. update(), release() and isReady() keep no state.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Point3D;
import com.renvinor.geometry.Polygon3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.quadtree.PickBuffer;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.Polygon3DLayer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Polygon3DRenderer implements ElementRenderer {
    private final Polygon3DLayer layer;

    /**
     * Per-vertex buffers cleared on each build: three floats per vertex here and four bytes per
     * vertex in both color buffers.
     */
    private FloatVertexBuffer vertexBuffer = new FloatVertexBuffer();
    private ByteVertexBuffer colorBuffer = new ByteVertexBuffer();
    private ByteVertexBuffer pickColorBuffer = new ByteVertexBuffer();
    /**
     * Scratch space holding the current polygon's pick id encoded as four color bytes.
     */
    private byte[] pickColorBytes = new byte[4];

    public Polygon3DRenderer(Polygon3DLayer layer, RenderProjection renderProjection) {
        this.layer = layer;
    }

    /*
     * GL thread
     */
    @Override
    public void update(GL10 gl) {
    }

    /*
     * GL thread
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void release(GL10 gl) {
    }

    /*
     * GL thread
     */
    @Override
    public void draw(GL10 gl, CameraState cameraState) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        buildBuffers(cameraState, null);

        int maxSize = GLUtils.getMaxVertexBufferSize(gl);
        // Splits the draw into chunks of at most maxSize vertices. For example, maxSize 1000 and
        // 2500 vertices give chunks starting at 0, 1000 and 2000 with sizes 1000, 1000 and 500.
        for (int i = 0; i < vertexBuffer.size() / 3; i += maxSize) {
            int buildSize = Math.min(maxSize, (vertexBuffer.size() / 3) - i);
            // The vertex offset is i*3 floats and the color offset is i*4 bytes, so both arrays
            // start at the same vertex.
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(i * 3, buildSize * 3));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer.build(i * 4, buildSize * 4));
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, buildSize);
        }

        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

    }

    private void buildBuffers(CameraState cameraState, PickBuffer pickIdBufBuilder) {
        List<Polygon3D> polygons = layer.getVisibleElements();
        if (polygons == null) {
            polygons = new ArrayList<>();
        }
        
        Point3D cameraPos = cameraState.cameraPos;

        vertexBuffer.clear();
        colorBuffer.clear();
        pickColorBuffer.clear();

        for (Polygon3D polygon : polygons) {
            Style style = polygon.getInternalState().activeStyle;
            // A polygon without an active style adds neither vertices nor colors, which keeps both
            // buffers the same length.
            if (style == null) {
                continue;
            }

            // update vertices
            float dx = (float) (polygon.getInternalState().origin.x - cameraPos.x);
            float dy = (float) (polygon.getInternalState().origin.y - cameraPos.y);
            float dz = (float) (polygon.getInternalState().origin.z - cameraPos.z);

            // Vertices are stored relative to origin; adding the camera-to-origin offset, computed
            // in double, gives camera-relative floats. Trailing values short of a full triple are
            // ignored.
            for (int i = 0; i + 3 <= polygon.getInternalState().vertices.length; i += 3) {
                vertexBuffer.add(polygon.getInternalState().vertices[i + 0] + dx,
                        polygon.getInternalState().vertices[i + 1] + dy,
                        polygon.getInternalState().vertices[i + 2] + dz);
            }

            // update colors
            Color color = style.color;

            float[] vertexColors = polygon.getInternalState().colors;
            // The colors array holds three floats per vertex. Each becomes RGBA bytes
            // premultiplied by style alpha; for example r 1.0, alpha 0.5 and vertex r 1.0 give
            // 127. Values above 127 wrap to negative bytes, which keep the same bits GL reads as
            // unsigned.
            for (int i = 0; i < vertexColors.length; i += 3) {
                colorBuffer.add((byte) (color.r * (vertexColors[i] * color.a * 255)),
                        (byte) (color.g * (vertexColors[i + 1] * color.a * 255)), (byte) (color.b * (vertexColors[i + 2] * color.a * 255)),
                        (byte) (255 * color.a));
            }

            if (pickIdBufBuilder != null) {
                // add(polygon) returns the polygon's pick id. The same four bytes are written once
                // for each vertex color, so the pick buffer stays aligned with the vertex buffer.
                ColorUtils.encodeIntAsColor(pickIdBufBuilder.add(polygon), pickColorBytes);
                for (int i = 0; i < vertexColors.length; i += 3) {
                    pickColorBuffer.add(pickColorBytes[0], pickColorBytes[1], pickColorBytes[2], pickColorBytes[3]);
                }
            }
        }
    }

    @Override
    public boolean usesDepthBuffer() {
        return true;
    }

    @Override
    public Point3D getPosition(VectorElement geometry, CameraState cameraState, Point3D posBuf) {
        return posBuf;
    }

    @Override
    public void drawPicking(GL10 gl, CameraState cameraState, PickBuffer pickIdBufBuilder) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        buildBuffers(cameraState, pickIdBufBuilder);

        int maxSize = GLUtils.getMaxVertexBufferSize(gl);
        for (int i = 0; i < vertexBuffer.size() / 3; i += maxSize) {
            int buildSize = Math.min(maxSize, (vertexBuffer.size() / 3) - i);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(i * 3, buildSize * 3));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, pickColorBuffer.build(i * 4, buildSize * 4));
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, buildSize);
        }

        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
