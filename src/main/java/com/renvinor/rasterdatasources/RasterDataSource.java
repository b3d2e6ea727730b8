package com.renvinor.rasterdatasources;

import com.renvinor.components.MapTile;
import com.renvinor.components.TileBitmap;
import com.renvinor.projections.Projection;

/**
 * Source of raster map tiles, addressed by zoom, column and row (row 0 at the top).
 */
public interface RasterDataSource {

    /**
     * Told when the tiles of the source have changed and cached copies are stale.
     */
    interface OnChangeListener {
        void onTilesChanged();
    }

    Projection getProjection();

    int getMinZoom();

    int getMaxZoom();

    /**
     * Loads one tile; returns null when the source has no tile there. Called from worker
     * threads.
     */
    TileBitmap loadTile(MapTile tile);

    void addOnChangeListener(OnChangeListener listener);

    void removeOnChangeListener(OnChangeListener listener);
}
