/*
 * Draws the raster tiles a layer currently reports and fades from the previous tile set when that
 * list changes. update() detects a new list by reference and records as stable the tiles whose
 * quad, tile id and texture coordinates are unchanged. Unless fading is turned off, it then raises
 * fadeAlpha by 0.1 per call. draw() paints the old tiles that are not stable at full alpha
 * underneath, then the new ones at fadeAlpha, with stable tiles at 1. Each vertex is shaded by its
 * normal against the projection normal at the camera focus point, and isReady() stays false while
 * a fade runs.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MutableVector3D;
import com.renvinor.components.Options;
import com.renvinor.components.Point3D;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.quadtree.QuadTile;
import com.renvinor.utils.FloatVertexBuffer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class RasterLayerRenderer implements Renderer {
    private final RasterLayer layer;
    private final RenderProjection projection;
    private final TextureMemoryCache textureCache;

    /**
     * Fade progress from 0 to 1. It is set to 0 when a new list replaces an existing one, or to 1
     * when there was no list before.
     */
    private float fadeAlpha;
    private List<TileDrawData> currentTiles;
    private List<TileDrawData> previousTiles;
    private MutableVector3D lightNormal = new MutableVector3D();
    /**
     * Tiles present unchanged in both sets; they are drawn at full alpha in the new set and
     * skipped in the old set, so they do not fade out and back in.
     */
    private Set<QuadTile> stableTiles = new HashSet<QuadTile>();

    private FloatVertexBuffer vertexBuffer = new FloatVertexBuffer();
    private FloatVertexBuffer colorBuffer = new FloatVertexBuffer();

    private final Options options;

    public RasterLayerRenderer(RasterLayer layer, RenderProjection projection, TextureMemoryCache textureCache, Options options) {
        this.layer = layer;
        this.projection = projection;
        this.textureCache = textureCache;
        this.options = options;
    }

    /*
     * GL thread
     */
    @Override
    public void draw(GL10 gl, CameraState cameraState) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glEnable(GL10.GL_TEXTURE_2D);
        
        Color tileColor = layer.getTileColor();
        // Fills lightNormal once per frame; drawTile() compares every tile normal against it.
        projection.setNormal(cameraState.focusPoint.x, cameraState.focusPoint.y, cameraState.focusPoint.z, lightNormal);

        // Old tiles are drawn only while a fade is running, and under the new ones since they come
        // first.
        if (fadeAlpha < 1 && previousTiles != null) {
            for (TileDrawData tileDrawData : previousTiles) {
                if (!stableTiles.contains(tileDrawData.mapTile)) {
                    drawTile(gl, tileDrawData, cameraState, tileColor, 1f);
                }
            }

        }

        if (currentTiles != null) {
            for (TileDrawData tileDrawData : currentTiles) {
                drawTile(gl, tileDrawData, cameraState, tileColor, (stableTiles.contains(tileDrawData.mapTile) ? 1f : fadeAlpha));
            }
        }

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    /*
     * GL thread
     */
    @Override
    public void release(GL10 gl) {
    }

    /*
     * GL thread
     */
    @Override
    public void update(GL10 gl) {
        // check if list has changed
        List<TileDrawData> newTiles = layer.getVisibleTiles();
        // Compares references, so a new list object with the same contents still starts a fade,
        // apart from its stable tiles.
        if (currentTiles != newTiles) {
            fadeAlpha = currentTiles != null ? 0 : 1;
            previousTiles = currentTiles;
            currentTiles = newTiles;

            stableTiles.clear();
            if (currentTiles != null && previousTiles != null) {
                Map<QuadTile, TileDrawData> previousMap = new HashMap<QuadTile, TileDrawData>();
                for (TileDrawData tileDrawData : previousTiles) {
                    previousMap.put(tileDrawData.mapTile, tileDrawData);
                }
                for (TileDrawData tileDrawData : currentTiles) {
                    TileDrawData previousTileDrawData = previousMap.get(tileDrawData.mapTile);
                    // A tile counts as stable only if the same quad had the same fullTileId and
                    // equal texture coordinates in the previous list.
                    if (previousTileDrawData != null && previousTileDrawData.fullTileId == tileDrawData.fullTileId &&
                            previousTileDrawData.texCoords.equals(tileDrawData.texCoords)) {
                        stableTiles.add(tileDrawData.mapTile);
                    }
                }
            }
        }

        // dummy fading while loading to update the screen
        if (fadeAlpha < 1) {
            // From 0 this takes about ten calls; the clamp below catches any float overshoot past
            // 1.
            fadeAlpha += 0.1f;
        }
        if (fadeAlpha > 1) {
            fadeAlpha = 1;
        }

        // disable fading when transparent layers are beneath, or Fading disabled in layer or options
        if (!options.isTileFading() || !layer.isTileFading()) {
            fadeAlpha = 1;
        }
        if (layer.getTileColor().a < 1) {
            fadeAlpha = 1;
        }
        Components components = layer.getComponents();
        // Only the components' base layer fades; any other layer is drawn at full alpha at once.
        if (components != null && components.layers.getBaseLayer() != layer) {
            fadeAlpha = 1;
        }
    }

    @Override
    public boolean usesDepthBuffer() {
        return false;
    }

    @Override
    public boolean isReady() {
        return fadeAlpha >= 1.0f;
    }

    /*
     * GL thread
     */
    private void drawTile(GL10 gl, TileDrawData drawData, CameraState cameraState, Color layerColor, float alpha) {
        // A texture name of 0 is treated as not cached, and the tile is skipped.
        int textureName = textureCache.getWithoutMod(drawData.fullTileId);
        if (textureName == 0)
            return;

        // Tiles whose culling volume lies outside the frustum are skipped before any buffer is
        // built.
        if (!drawData.mapTile.cullingVolume.isVisible(cameraState.frustum, cameraState.cameraPos)) {
            return;
        }

        // create vertex float buffer
        vertexBuffer.clear();

        double[] vertexCoords = drawData.tileVerts;
        Point3D cameraPos = cameraState.cameraPos;
        // Subtracts the camera position in double before the cast, so the floats sent to GL stay
        // small.
        for (int j = 0; j < vertexCoords.length; j += 3) {
            float px = (float) (vertexCoords[j + 0] - cameraPos.x);
            float py = (float) (vertexCoords[j + 1] - cameraPos.y);
            float pz = (float) (vertexCoords[j + 2] - cameraPos.z);
            vertexBuffer.add(px, py, pz);
        }

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer.build(0, vertexBuffer.size()));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, drawData.tileTexCoordBuf);

        // create color buffer
        colorBuffer.clear();

        // nonuniform shading
        float baseR = layerColor.r * (layerColor.a * alpha);
        float baseG = layerColor.g * (layerColor.a * alpha);
        float baseB = layerColor.b * (layerColor.a * alpha);
        // Color and alpha are premultiplied by the fade alpha; for example, layer alpha 1 at
        // fadeAlpha 0.5 halves every channel.
        float baseA = layerColor.a * alpha;

        float[] tileNormals = drawData.tileNormals;
        for (int k = 0; k < tileNormals.length; k += 3) {
            double dot = (tileNormals[k + 0] * lightNormal.x + tileNormals[k + 1] * lightNormal.y + tileNormals[k + 2] * lightNormal.z);
            float r, g, b;
            // Maps the dot product to brightness: 1 gives 1.0, 0 gives 0.45 and 0.5 gives 0.725,
            // while -1 gives -0.1.
            float brightness = 0.45f + 0.55f * (float) dot;
            r = baseR * brightness;
            g = baseG * brightness;
            b = baseB * brightness;
            colorBuffer.add(r, g, b, baseA);
        }
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer.build(0, colorBuffer.size()));
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
        // Draws as many indices as the index buffer's capacity, read as unsigned shorts.
        gl.glDrawElements(GL10.GL_TRIANGLES, drawData.indexBuf.capacity(), GL10.GL_UNSIGNED_SHORT, drawData.indexBuf);
    }
}
