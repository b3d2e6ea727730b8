/*
 * Holds the projection, zoom range and change listeners that every raster source shares, so a
 * subclass only has to implement loadTile.
 */
package com.renvinor.rasterdatasources;

import com.renvinor.projections.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractRasterDataSource implements RasterDataSource {
    protected final Projection projection;
    protected final int minZoom;
    protected final int maxZoom;
    /**
     * A copy-on-write list lets listeners be added or removed from any thread while iteration sees
     * a snapshot. Adding a listener twice registers it twice, and remove drops one occurrence.
     */
    protected final List<OnChangeListener> onChangeListeners = new CopyOnWriteArrayList<OnChangeListener>();

    protected AbstractRasterDataSource(Projection projection, int minZoom, int maxZoom) {
        this.projection = projection;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public void addOnChangeListener(OnChangeListener listener) {
        onChangeListeners.add(listener);
    }

    @Override
    public void removeOnChangeListener(OnChangeListener listener) {
        onChangeListeners.remove(listener);
    }
}
