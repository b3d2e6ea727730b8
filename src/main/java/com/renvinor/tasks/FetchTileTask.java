package com.renvinor.tasks;

import com.renvinor.components.Components;
import com.renvinor.components.MapTile;

/**
 * Base of the tasks that load one raster tile into the caches. While it runs, the tile's id is
 * in components.retrievingTiles, so the culler does not request it again; subclasses call
 * super.run() first and cleanUp() when they are done.
 */
public class FetchTileTask implements Runnable {
    protected final MapTile tile;
    protected final Components components;
    protected final long rasterTileId;

    public FetchTileTask(MapTile tile, Components components, long tileIdOffset) {
        this.tile = tile;
        this.components = components;
        this.rasterTileId = tileIdOffset + tile.id;
    }

    @Override
    public void run() {
        components.retrievingTiles.add(rasterTileId);
    }

    protected void cleanUp() {
        components.retrievingTiles.remove(rasterTileId);
        components.mapRenderers.getMapRenderer().requestRenderView();
    }
}
