/*
 * Reads a raster tile's bytes from the persistent cache, decodes them and fills the memory caches.
 * run brackets this between super.run(), which marks the tile as being retrieved, and cleanUp(),
 * which unmarks it and asks for a redraw.
 */
package com.renvinor.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvinor.components.MapTile;
import com.renvinor.log.Log;
import com.renvinor.rasterlayers.RasterLayer;

/**
 * Loads a tile of a raster layer from the persistent cache into the compressed memory cache (if
 * the layer uses it) and the texture cache.
 */
public class CacheFetchTileTask extends FetchTileTask {
    private final RasterLayer layer;

    public CacheFetchTileTask(MapTile tile, RasterLayer layer) {
        super(tile, layer.getComponents(), layer.getTileIdOffset());
        this.layer = layer;
    }

    @Override
    public void run() {
        super.run();

        byte[] data = components.persistentCache.get(rasterTileId);
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled off, the bitmap keeps its stored pixel size instead of being scaled to
            // the screen density.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                Log.error("CacheFetchTileTask: failed to decode a cached tile.");
                // Drops the entry that failed to decode, so the next fetch of this id finds no
                // cached bytes.
                components.persistentCache.remove(rasterTileId);
            } else {
                if (layer.isMemoryCaching()) {
                    components.compressedMemoryCache.add(rasterTileId, data);
                }
                components.textureMemoryCache.add(rasterTileId, bitmap);
            }
        }
        // Reached whether the tile was found or not, decoded or not, so the id leaves
        // retrievingTiles.
        cleanUp();
    }
}
