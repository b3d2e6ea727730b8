/*
 * Draws the layer's markers as textured quads, both for display and for colour-coded picking. Each
 * pass keeps the markers flagged visible and sorts them by display order and then view depth. It
 * then groups consecutive markers that share a texture into batches of at most 2049. flushBatch
 * turns each marker into two triangles through the inherited billboard matrix, fills reusable
 * vertex, texture-coordinate and colour buffers, binds the batch texture and issues one draw call.
 * The scratch arrays and lists are instance fields reused by every pass, so passes on one instance
 * must not overlap.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Point3D;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.quadtree.PickBuffer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.Matrix;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for {@link Marker} 2D elements
 * You probably don't need to use this class directly in your code.
 */
public class MarkerRenderer extends BillBoardRenderer {
    /**
     * Unit quad centred on the origin, with corners counter-clockwise from lower left; w is 1 so
     * the billboard matrix's translation is applied.
     */
    private static final float[] vertexPositions = {
            -0.5f, -0.5f, 0, 1,
             0.5f, -0.5f, 0, 1,
             0.5f,  0.5f, 0, 1,
            -0.5f,  0.5f, 0, 1
    };
    
    /**
     * Per-corner texture coordinates: the bottom corners get t 1 and the top corners get t 0.
     */
    private static final float[] texCoords = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 0.0f
    };

    private final MarkerLayer layer;
    private final TextureInfoCache textureCache;
    
    private final DepthComparator depthComparator = new DepthComparator();
    /**
     * Per-marker scratch for flushBatch: the encoded pick id colour, the pick-scaled quad, the
     * billboard matrix, and the four transformed corners at four floats each.
     */
    private final float[] pickColor = new float[4];
    private final float[] pickVertices = new float[vertexPositions.length];
    private final float[] billBoardMatrix = new float[16];
    private final float[] vertexTransform = new float[16];
    private final FloatVertexBuffer vertexBuffer = new FloatVertexBuffer();
    private final FloatVertexBuffer texCoordBuffer = new FloatVertexBuffer();
    private final FloatVertexBuffer colorBuffer = new FloatVertexBuffer();
    /**
     * Reallocated only when the visible count changes; because its length then equals the list
     * size, toArray fills it exactly and leaves no null slots.
     */
    private Marker[] sortedMarkers = new Marker[0];
    private ArrayList<Marker> visibleMarkers = new ArrayList<Marker>();
    private ArrayList<Marker> batch = new ArrayList<Marker>();

    /**
     * Create a new marker renderer
     * @param layer map layer this renderer uses
     */
    public MarkerRenderer(MarkerLayer layer, RenderProjection projection, TextureInfoCache textureCache) {
        super(projection);
        this.layer = layer;
        this.textureCache = textureCache;
    }
    

    @Override
    public void update(GL10 gl) {
    }

    @Override
    public void release(GL10 gl) {
    }

    @Override
    public boolean isReady() {
        return true; 
    }

    @Override
    public boolean usesDepthBuffer() {
        return layer.isZOrdered();
    }


    @Override
    public void draw(GL10 gl, CameraState state) {
        // A null list means there is nothing to draw, and the GL state is left untouched.
        List<Marker> markers = layer.getVisibleElements();
        if (markers == null) return;

        sortMarkers(markers, state);
        
        // Vertices come out of prepareBillBoard already multiplied by the camera model-view
        // matrix. The current GL matrix is therefore reset to identity so that transform is not
        // applied twice, and the pop restores it.
        gl.glPushMatrix();
        gl.glLoadIdentity();
        
        TextureInfo textureInfo = null;
        for (Marker marker : sortedMarkers) { 
            MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
            if (style == null) continue;
            
            // A batch ends when the texture object changes, compared by reference, or once it
            // holds more than 2048 markers, so a batch never exceeds 2049. The first marker never
            // flushes because textureInfo starts null.
            boolean flush = (textureInfo != style.textureInfo && textureInfo != null);
            if (batch.size() > 2048) {
                flush = true;
            }
            if (flush) {
                flushBatch(gl, batch, textureInfo, state, null);
                batch.clear();
            }
            batch.add(marker);
            
            textureInfo = style.textureInfo;
        }
        if (textureInfo != null) {
            flushBatch(gl, batch, textureInfo, state, null);
            batch.clear();
        }
        
        gl.glPopMatrix();
        // Only the texture-coordinate and colour arrays are switched off here; flushBatch enables
        // them again for every batch.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
    
    /**
     * Uses the same batching as draw, but keyed on each style's picking texture. flushBatch
     * receives the pick buffer, so every marker is drawn in its id colour.
     */
    @Override
    public void drawPicking(GL10 gl, CameraState state, PickBuffer pickBuffer) {
        List<Marker> markers = layer.getVisibleElements();
        if (markers == null) return;

        sortMarkers(markers, state);
        
        gl.glPushMatrix();
        gl.glLoadIdentity();

        TextureInfo textureInfo = null;
        for (Marker marker : sortedMarkers) { 
            MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
            if (style == null) continue;

            boolean flush = (textureInfo != style.pickingTextureInfo && textureInfo != null);
            if (batch.size() > 2048) {
                flush = true;
            }
            if (flush) {
                flushBatch(gl, batch, textureInfo, state, pickBuffer);
                batch.clear();
            }
            batch.add(marker);

            textureInfo = style.pickingTextureInfo;
        }
        if (textureInfo != null) {
            flushBatch(gl, batch, textureInfo, state, pickBuffer);
            batch.clear();
        }

        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }


    /**
     * Returns the world position of the midpoint of the marker quad's top edge, built with
     * rotation 0 and no HUD flip. It returns null when the marker faces away from the camera, and
     * returns defaultPosition for elements that are not markers.
     */
    @Override
    public Point3D getPosition(VectorElement element, CameraState camera, Point3D defaultPosition) {
        if (element instanceof Marker) {
            Marker marker = (Marker) element;
            MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;

            float[] compositeMatrix = new float[16];
            boolean ok = prepareBillBoardMatrices(marker, style, camera, marker.getInternalState().pos,
                    marker.getInternalState().localFrameMatrix, 0, false, compositeMatrix);
            if (!ok) {
                return null;
            }
            
            double[] compositeMatrixD = new double[16];
            Matrix.floatToDoubleM(compositeMatrixD, 0, compositeMatrix, 0);

            double[] inverseModelViewMatrix = new double[16];
            Matrix.invertM(inverseModelViewMatrix, 0, camera.modelviewMatrix, 0);
            
            // Entries 0-3 hold the quad-space point (0, 0.5, 0, 1), the top-edge midpoint, and
            // entries 4-7 receive the intermediate result, so neither multiply reads and writes
            // the same slots.
            double[] vec = { 0.0, 0.5, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0 };
            Matrix.multiplyMV(vec, 4, compositeMatrixD, 0, vec, 0);
            // The inverse model-view undoes the camera transform contained in the composite
            // matrix, which brings the point back to world coordinates.
            Matrix.multiplyMV(vec, 0, inverseModelViewMatrix, 0, vec, 4);
             
            return new Point3D(vec[0], vec[1], vec[2]);
        }
        return defaultPosition;
    }
    
    private void sortMarkers(List<Marker> markers, CameraState state) {
        visibleMarkers.clear();
        for (Marker marker : markers) { 
            if (!marker.getInternalState().visible) {
                continue;
            }
            visibleMarkers.add(marker);
        }
        if (sortedMarkers.length != visibleMarkers.size()) {
            sortedMarkers = new Marker[visibleMarkers.size()];
        }
        visibleMarkers.toArray(sortedMarkers);
        // The comparator reads state during sorting, so it is set first. Arrays.sort on objects is
        // stable, so markers with equal order and depth keep the layer's order.
        depthComparator.state = state;
        Arrays.sort(sortedMarkers, depthComparator);
    }
    
    /**
     * Builds one draw call for the given markers: six vertices per marker (two triangles), each
     * with texture coordinates and an RGBA colour. Markers without a style or facing away from the
     * camera are left out. A null pickBuffer gives display colours; otherwise each marker gets its
     * pick id colour.
     */
    private void flushBatch(GL10 gl, List<Marker> markers, TextureInfo textureInfo, CameraState state, PickBuffer pickBuffer) {
        vertexBuffer.clear();
        texCoordBuffer.clear();
        colorBuffer.clear();
        for (Marker marker : markers) {
            MarkerStyle style = (MarkerStyle) marker.getInternalState().activeStyle;
            if (style != null) {
                if (prepareBillBoard(marker, style, state, false, billBoardMatrix)) {
                    if (pickBuffer != null) {
                        // The picking quad is scaled by the ratio of picking size to display
                        // texture size. Example: a picking width of 96 over a texture width of 64
                        // turns the x corners ±0.5 into ±0.75.
                        for (int i = 0; i < vertexPositions.length; i += 4) {
                            pickVertices[i + 0] = vertexPositions[i + 0] * style.pickingTextureInfo.width / style.textureInfo.width;
                            pickVertices[i + 1] = vertexPositions[i + 1] * style.pickingTextureInfo.height / style.textureInfo.height;
                            pickVertices[i + 2] = vertexPositions[i + 2];
                            pickVertices[i + 3] = vertexPositions[i + 3];
                        }

                        for (int i = 0; i < 4; i++) {
                                Matrix.multiplyMV(vertexTransform, i * 4, billBoardMatrix, 0, pickVertices, i * 4);
                         }
                    }
                    else {
                        for (int i = 0; i < 4; i++) {
                            Matrix.multiplyMV(vertexTransform, i * 4, billBoardMatrix, 0, vertexPositions, i * 4);
                        }
                    }
                    // Splits the quad as a fan from corner 0: i = 0 gives corners 0,1,2 and i = 1
                    // gives 0,2,3. Only x, y and z of each corner are kept.
                    for (int i = 0; i < 2; i++) {
                        vertexBuffer.add(vertexTransform[0 * 4 + 0], vertexTransform[0 * 4 + 1], vertexTransform[0 * 4 + 2]);
                        vertexBuffer.add(vertexTransform[(i + 1) * 4 + 0], vertexTransform[(i + 1) * 4 + 1], vertexTransform[(i + 1) * 4 + 2]);
                        vertexBuffer.add(vertexTransform[(i + 2) * 4 + 0], vertexTransform[(i + 2) * 4 + 1], vertexTransform[(i + 2) * 4 + 2]);
                        texCoordBuffer.add(texCoords[0 * 2 + 0], texCoords[0 * 2 + 1]);
                        texCoordBuffer.add(texCoords[(i + 1) * 2 + 0], texCoords[(i + 1) * 2 + 1]);
                        texCoordBuffer.add(texCoords[(i + 2) * 2 + 0], texCoords[(i + 2) * 2 + 1]);
                    }
                    
                    if (pickBuffer != null) {
                        // Ids are handed out by the pick buffer in call order and restart after it
                        // is cleared. The same colour is written to all six vertices.
                        int pickId = pickBuffer.add(marker);
                        ColorUtils.encodeIntAsFloatColor(pickId, pickColor);
                        for (int i = 0; i < 6; i++) {
                            colorBuffer.add(pickColor[0], pickColor[1], pickColor[2], pickColor[3]);
                        }
                    }
                    else {
                        Color color = style.color;
                        for (int i = 0; i < 6; i++) {
                            // The colour is premultiplied by alpha, so (1, 0, 0, 0.5) becomes
                            // (0.5, 0, 0, 0.5).
                            colorBuffer.add(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
                        }
                    }
                }
            }
        }

        if (pickBuffer == null) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, textureInfo));
        }
        else {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, textureInfo));
            // Nearest filtering stops sampled picking texels from being interpolated with their
            // neighbours.
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(0, vertexBuffer.size()));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer.build(0, texCoordBuffer.size()));
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer.build(0, colorBuffer.size()));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertexBuffer.size() / 3);
    }

    /**
     * Orders markers by display order first and then by view-space z; its state field must be set
     * before any sort.
     */
    private class DepthComparator implements Comparator<Object> {
        CameraState state;

        @Override
        public int compare(Object obj1, Object obj2) {
            Marker marker1 = (Marker) obj1;
            Marker marker2 = (Marker) obj2;
            return compareMarkers(marker1, marker2);
        }

        public int compareMarkers(Marker marker1, Marker marker2) {
            if (marker1.getDisplayOrder() != marker2.getDisplayOrder()) {
                return marker1.getDisplayOrder() < marker2.getDisplayOrder() ? -1 : 1;
            }
            Point3D p1 = marker1.getInternalState().pos;
            Point3D p2 = marker2.getInternalState().pos;

            // z is the third row of the column-major model-view matrix applied to the position. In
            // the usual OpenGL view space the camera looks along -z, so ascending z puts farther
            // markers first and nearer ones are drawn over them.
            float z1 = (float) (p1.x * state.modelviewMatrix[2] + p1.y * state.modelviewMatrix[6]
                                                                                              + p1.z * state.modelviewMatrix[10] + state.modelviewMatrix[14]);
            float z2 = (float) (p2.x * state.modelviewMatrix[2] + p2.y * state.modelviewMatrix[6]
                                                                                              + p2.z * state.modelviewMatrix[10] + state.modelviewMatrix[14]);

            return Float.compare(z1, z2);
        }
    }
    
    
    
    

}
