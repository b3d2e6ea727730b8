/*
 * Runs a low-priority thread that, once a scheduled cull is due, chooses which raster tiles to
 * show, gives each visible raster layer a list of tile draw data and starts loading tiles that
 * have no texture yet. A pass reads the camera and surface, groups layers by projection so that
 * each group shares one TileTreeBuilder, and picks tiles ordered by lodDistance. fetchTiles then
 * builds the draw data and issues fetches before the renderer is asked to draw. Draw data lives in
 * two maps that swap after every pass, so an entry survives only while passes keep using it.
 */
package com.renvinor.renderers.cull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.components.Options;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.rasterlayers.RasterLayer.TileDrawData;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.renderers.quadtree.QuadNode;
import com.renvinor.renderers.quadtree.QuadTile;
import com.renvinor.renderers.tiletree.TileTreeBuilder;
import com.renvinor.tasks.CacheFetchTileTask;
import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.utils.IntArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * Background thread that selects the visible raster tiles, builds their draw data and requests missing tiles.
 */
public class RasterCuller extends Thread {
    private volatile boolean enabled;
    private volatile boolean stopped;
    /**
     * Deadline of the pending pass in epoch milliseconds, with Long.MAX_VALUE meaning none is
     * pending; run treats any deadline within 1 ms of now as due.
     */
    private volatile long nextCullTime;
    
    private MapRenderer renderer;
    private TextureMemoryCache textureCache;
    private CompressedMemoryCache compressedCache;
    private PersistentCache persistentCache;
    private CancelableThreadPool taskPool;
    private Components.RetrievingTileSet retrievingTiles;
    private Layers layers;
    private Options options;
    
    private ProjectionStrategy renderSurface;
    private CameraState cameraState;

    /**
     * Quadrants that addAncestorTiles records on the way from a tile up to its cached ancestor;
     * the list is cleared before each lookup.
     */
    private IntArrayList ancestorPath;
    /**
     * Root of the texture-coordinate nodes: draw data for a tile's own texture or a child texture
     * uses the root, and ancestor fallbacks use a node below it.
     */
    private QuadNode texCoordCache;
    
    /**
     * Draw data from the previous pass, keyed by tile. getTileDrawData copies every entry it hands
     * out into nextDrawDataCache, and run swaps the two maps after a pass, so entries that a pass
     * does not use are dropped.
     */
    private HashMap<QuadTile, RasterLayer.TileDrawData> drawDataCache;
    private HashMap<QuadTile, RasterLayer.TileDrawData> nextDrawDataCache;

    /**
     * Sorts tiles by ascending lodDistance, so the priority queues yield the nearest
     * level-of-detail distance first.
     */
    private static final Comparator<QuadTile> tileComparator = new Comparator<QuadTile>() {
        @Override
        public int compare(QuadTile t1, QuadTile t2) {
            return Float.compare(t1.lodDistance, t2.lodDistance);
        }
    };

    /**
     * Both maps are rebuilt by updateCameraAndSurface. fetchTiles finds the layers for a tile
     * through the builder that produced the tile.
     */
    private Map<Projection, TileTreeBuilder> projectionGroups;
    private Map<TileTreeBuilder, List<RasterLayer>> layersByGroup;
    
    public RasterCuller(MapRenderer renderer, Components components) {
        this.nextCullTime = Long.MAX_VALUE;
        this.ancestorPath = new IntArrayList();
        this.drawDataCache = new HashMap<QuadTile, RasterLayer.TileDrawData>();
        this.nextDrawDataCache = new HashMap<QuadTile, RasterLayer.TileDrawData>();
        this.texCoordCache = new QuadNode(5);
        this.projectionGroups = new HashMap<Projection, TileTreeBuilder>();
        this.layersByGroup = new HashMap<TileTreeBuilder, List<RasterLayer>>();

        this.renderer = renderer;
        this.textureCache = components.textureMemoryCache;
        this.compressedCache = components.compressedMemoryCache;
        this.persistentCache = components.persistentCache;
        this.taskPool = components.rasterTaskPool;
        this.retrievingTiles = components.retrievingTiles;
        this.layers = components.layers;
        this.options = components.options;

        setPriority(MIN_PRIORITY);
        
        // The thread is started last, so every field it reads is already assigned.
        start();
    }

    public void enable() {
        synchronized (this) {
            enabled = true;
            this.notify();
        }
    }

    /**
     * This is also true while a pass runs, since run clears the deadline before culling.
     */
    public boolean isIdle() {
        synchronized (this) {
            return nextCullTime == Long.MAX_VALUE;
        }
    }

    public void scheduleCull(RasterLayer layer, int delayMs) {
        synchronized (this) {
            if (!enabled) {
                return;
            }
            
            // Keeping the earliest deadline merges requests made before it into one pass.
            nextCullTime = Math.min(nextCullTime, System.currentTimeMillis() + delayMs);
            notify();
        }
    }
    
    @Override
    public void run() {
        long now = 0;
        long nexttime = 0;
        
        while (!stopped) {
            now = System.currentTimeMillis();
            synchronized (this) {
                // The deadline is cleared before the pass, so a request that arrives during the
                // pass schedules another one.
                if (nextCullTime <= now + 1) {
                    nextCullTime = Long.MAX_VALUE;
                    nexttime = 0;
                } else {
                    nexttime = nextCullTime;
                }
            }
            
            if (nexttime == 0) {
                updateCameraAndSurface();
           
                List<QuadTile> fetchingTiles = selectVisibleTiles();
                fetchTiles(fetchingTiles);
                
                renderer.requestRenderView();
                
                // After the swap, drawDataCache holds only the entries reused or built in this
                // pass, and the old map is emptied for the next pass.
                HashMap<QuadTile, TileDrawData> tmp = drawDataCache;
                drawDataCache = nextDrawDataCache;
                nextDrawDataCache = tmp;
                nextDrawDataCache.clear();
            }
            else {
                synchronized (this) {
                    try {
                        if (stopped) {
                            return;
                        }
                        // A cull scheduled since nexttime was read above would find no waiter
                        // to notify, so it is taken on the next round instead.
                        if (nextCullTime != nexttime) {
                            continue;
                        }
                        
                        // Either wake up when time limit reached or when the next object is placed in the queue
                        long sleeptime;
                        // Otherwise the wait lasts at least 2 ms, because the deadline was more
                        // than 1 ms away.
                        if (nexttime == Long.MAX_VALUE) {
                            sleeptime = 0;
                        }
                        else {
                            sleeptime = nexttime - now;
                        }

                        this.wait(sleeptime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
    
    public void shutdown() {
        synchronized (this) {
            stopped = true;
            this.notify();
        }
    }

    /**
     * Joining needs an earlier shutdown. If this thread is interrupted while joining, nothing is
     * released.
     */
    public void dispose() {
        try {
            join();
        } catch (InterruptedException e) {
            return;
        }
        
        renderer = null;
        texCoordCache = null;
        textureCache = null;
        compressedCache = null;
        taskPool = null;
        retrievingTiles = null;
        layers = null;
        options = null;
        
        projectionGroups.clear();
        layersByGroup.clear();
    }

    private void updateCameraAndSurface() {
        ProjectionStrategy prevSurface = renderSurface;

        // The camera state and surface are read under the renderer's general lock, which is
        // released even if a read throws.
        renderer.setGeneralLock(true);
        try {
            cameraState = renderer.getCameraState();
            renderSurface = renderer.getRenderSurface();
        }
        finally {
            renderer.setGeneralLock(false);
        }
        
        // Invalidate cache if projection has been changed
        if (renderSurface != prevSurface) {
            // Surfaces are compared by reference, so any new surface object empties both draw-data
            // maps.
            drawDataCache.clear();
            nextDrawDataCache.clear();
            // The builders hold the previous surface, so new ones are made below.
            projectionGroups.clear();
        }
        
        List<RasterLayer> rasterLayers = layers.getRasterLayers();
        Map<Projection, TileTreeBuilder> newProjectionGroups = new HashMap<Projection, TileTreeBuilder>();

        // Groups are rebuilt on every pass. A builder is reused while its projection is still in
        // use and the surface is the same, and dropped once no layer uses that projection.
        layersByGroup.clear();
        
        // go through layers and group by projection
        for (RasterLayer layer : rasterLayers) {
            Projection proj = layer.getProjection();
            
            // The builder is looked up first among the groups made in this pass and then among the
            // previous pass's groups. A new one is created only when neither has it, so two layers
            // with the same projection end up in one group.
            TileTreeBuilder builder = newProjectionGroups.get(proj);
            if (builder == null) {
                builder = projectionGroups.get(proj);
                if (builder == null) {
                    builder = new TileTreeBuilder(proj, renderSurface, options);
                }
                    
                newProjectionGroups.put(proj, builder);
            }
            
            List<RasterLayer> group = layersByGroup.get(builder);
            if (group == null) {
                group = new ArrayList<RasterLayer>();
                layersByGroup.put(builder, group);
            }
            
            group.add(layer);
        }
        
        projectionGroups = newProjectionGroups;
    }
    
    private List<QuadTile> selectVisibleTiles() {
        Queue<QuadTile> acceptableQueue = new PriorityQueue<QuadTile>(128, tileComparator);
        Queue<QuadTile> mandatoryQueue = new PriorityQueue<QuadTile>(128, tileComparator);
            
        for (TileTreeBuilder projectionGroup : projectionGroups.values()) {
            // select tiles to fetch by projection
            ArrayList<QuadTile> acceptableTiles = new ArrayList<QuadTile>(64);
            ArrayList<QuadTile> mandatoryTiles = new ArrayList<QuadTile>(64);
                
            // Each builder fills both lists for the current camera, and the tiles of all builders
            // are merged into two queues sorted by lodDistance.
            projectionGroup.collectVisibleTiles(cameraState, mandatoryTiles, acceptableTiles);
            
            acceptableQueue.addAll(acceptableTiles);
            mandatoryQueue.addAll(mandatoryTiles);
        }

        // All mandatory tiles are taken, but acceptable ones are added only while the list holds
        // fewer than 64 tiles in total. With 50 mandatory tiles, at most 14 acceptable tiles
        // follow; with 64 or more, none do.
        List<QuadTile> fetchingTiles = new ArrayList<QuadTile>(acceptableQueue.size() + mandatoryQueue.size() + 1);
        QuadTile nextTile;
        
        // Select mandatory tiles
        while ((nextTile = mandatoryQueue.poll()) != null) {
            fetchingTiles.add(nextTile);
        }

        // Select acceptable tiles, but only until some maximum limit
        while (fetchingTiles.size() < 64 && (nextTile = acceptableQueue.poll()) != null) {
            fetchingTiles.add(nextTile);
        }
        
        return fetchingTiles;
    }

    private void fetchTiles(List<QuadTile> tiles) {
        // Tasks queued by the previous pass are cancelled before this pass issues its own
        // requests.
        taskPool.cancelAll();
        Map<RasterLayer, List<TileDrawData>> visibleTiles = new HashMap<RasterLayer, List<TileDrawData>>();
        
        for (QuadTile nextTile : tiles) {
            // A tile whose builder has no layer group in this pass is skipped.
            List<RasterLayer> layers = layersByGroup.get(nextTile.builder);
            if (layers == null) {
                continue;
            }
            
            for (RasterLayer layer : layers) {
                if (!layer.isVisible() || !layer.isInVisibleZoomRange(cameraState.zoom)) {
                    continue;
                }

                List<TileDrawData> drawList = visibleTiles.get(layer);
                if (drawList == null) {
                    drawList = new ArrayList<TileDrawData>(tiles.size() + 1);
                    visibleTiles.put(layer, drawList);
                }

                // Adding the layer's offset gives the id under which this layer's copy of the tile
                // is looked up in every cache and in retrievingTiles.
                long baseId = layer.getTileIdOffset();
                long fullTileId = baseId + nextTile.id;
                // A texture that is already present is drawn with the root coordinates, and no
                // fetch is made for this layer and tile.
                if (textureCache.get(fullTileId) != 0) {
                    drawList.add(getTileDrawData(fullTileId, nextTile, texCoordCache));
                    continue;
                }
                
                // get mipmapped image and texture coordinate for it
                ancestorPath.clear();
                // While the texture is missing, the fallbacks are tried in order: the nearest
                // cached ancestor, then any cached children, and otherwise the tile's own draw
                // data, even though its texture is not loaded yet.
                if (!addAncestorTiles(nextTile, nextTile, 5, baseId, drawList)) {
                    if (!addChildTiles(nextTile, baseId, drawList)) {
                        drawList.add(getTileDrawData(fullTileId, nextTile, texCoordCache));
                    }
                }

                // Fetch tile if it's missing
                byte[] compressed = null;
                // The compressed copy is looked up only for layers with memory caching.
                if (layer.isMemoryCaching()) {
                    compressed = compressedCache.get(fullTileId);
                }
                
                if (compressed == null) {
                    // Tiles listed in retrievingTiles are not requested again. Otherwise a
                    // persistent-cache hit is loaded by a CacheFetchTileTask on the pool of the
                    // layer's own components, and any other tile is fetched by the layer itself.
                    // When the layer has no components, a cache hit queues nothing.
                    if (!retrievingTiles.contains(fullTileId)) {
                        synchronized (layer) {
                            if (layer.isPersistentCaching() && persistentCache.contains(fullTileId)) {
                                Components components = layer.getComponents();
                                
                                if (components != null) {
                                    components.rasterTaskPool.execute(new CacheFetchTileTask(nextTile, layer), Integer.MAX_VALUE);
                                }
                            } else {
                                layer.fetchTile(nextTile);
                            }
                        }
                    }
                } else {
                    // Inside this block, options is the local BitmapFactory.Options, not the
                    // field. Setting inScaled to false keeps the bitmap at the image's own pixel
                    // size, with no density scaling.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;

                    Bitmap bitmap = BitmapFactory.decodeByteArray(compressed, 0, compressed.length, options);
                    if (bitmap == null) {
                        Log.error("RasterCullTask: Failed to decode a compressed image.");
                        // Removing bytes that cannot be decoded means a later pass requests the
                        // tile again instead of decoding the same data.
                        compressedCache.remove(fullTileId);
                    } else {
                        // The new texture is not in this pass's draw list, which already holds a
                        // fallback; a later pass finds it through textureCache.
                        textureCache.add(fullTileId, bitmap);
                    }
                }
            }
        }
        
        // Parent links are read only by addAncestorTiles during this pass, and they are cleared
        // once every tile has been processed.
        for (QuadTile tile : tiles) {
            tile.parent = null;
        }

        // Only layers that got at least one visible tile receive a new list here.
        for (Map.Entry<RasterLayer, List<TileDrawData>> layerInfo : visibleTiles.entrySet()) {
            layerInfo.getKey().setVisibleTiles(layerInfo.getValue());
        }
    }

    /**
     * Walks up one parent at a time and, at the first parent with a cached texture, adds draw data
     * that maps the current tile's part of that texture. Starting with maxLevel 5, parents up to
     * four levels above the tile are checked. Example: tile T is in quadrant a, its parent P is in
     * quadrant b and is not cached, and grandparent G is cached. Then a is pushed, and the
     * coordinates are the root's child b and then its child a. Returns false when the chain ends
     * or the levels run out.
     */
    private boolean addAncestorTiles(final QuadTile current, final QuadTile ancestor, int maxLevel, long baseId, List<TileDrawData> drawList) {
        if (ancestor.parent == null || maxLevel <= 1) {
            return false;
        }
        
        long ancestorId = ancestor.parent.id + baseId;
        if (textureCache.getWithoutMod(ancestorId) != 0) {
            QuadNode ancestorTexCoords = texCoordCache.getChild(ancestor.quadrant);
            for (int j = ancestorPath.size() - 1; j >= 0; j--) {
                ancestorTexCoords = ancestorTexCoords.getChild(ancestorPath.get(j));
            }
                
            drawList.add(getTileDrawData(ancestorId, current, ancestorTexCoords));
            return true;
        }
        
        ancestorPath.add(ancestor.quadrant);
        return addAncestorTiles(current, ancestor.parent, maxLevel - 1, baseId, drawList);
    }

    /**
     * Adds draw data for every one of the four children whose texture is cached, each with its own
     * tile and the root coordinates, and reports whether any was added. All four child references
     * are read, so they must be set.
     */
    private boolean addChildTiles(final QuadTile current, long baseId, List<TileDrawData> drawList) {
        int origCount = drawList.size();
        
        long childId1 = current.topLeftChild.id + baseId;
        if (textureCache.getWithoutMod(childId1) != 0) {
            drawList.add(getTileDrawData(childId1, current.topLeftChild, texCoordCache));
        }

        long childId2 = current.topRightChild.id + baseId;
        if (textureCache.getWithoutMod(childId2) != 0) {
            drawList.add(getTileDrawData(childId2, current.topRightChild, texCoordCache));
        }

        long childId3 = current.bottomRightChild.id + baseId;
        if (textureCache.getWithoutMod(childId3) != 0) {
            drawList.add(getTileDrawData(childId3, current.bottomRightChild, texCoordCache));
        }

        long childId4 = current.bottomLeftChild.id + baseId;
        if (textureCache.getWithoutMod(childId4) != 0) {
            drawList.add(getTileDrawData(childId4, current.bottomLeftChild, texCoordCache));
        }
        
        return drawList.size() > origCount ? true : false;
    }

    /**
     * The previous pass's draw data for this tile is reused only when it points at the same
     * texture id with equal texture coordinates; otherwise the tile's builder makes new data.
     * Either result goes into nextDrawDataCache, which carries it across the next swap.
     */
    private TileDrawData getTileDrawData(long fullTileId, QuadTile tile, QuadNode texCoords) {
        TileDrawData tileDrawData = null;
        
        tileDrawData = drawDataCache.get(tile);
        if (tileDrawData != null && tileDrawData.fullTileId == fullTileId && tileDrawData.texCoords.equals(texCoords)) {
            nextDrawDataCache.put(tile, tileDrawData);
            return tileDrawData;
        }
        
        tileDrawData = tile.builder.buildTileDrawData(fullTileId, tile, texCoords);
        nextDrawDataCache.put(tile, tileDrawData);
        return tileDrawData;
    }
}
