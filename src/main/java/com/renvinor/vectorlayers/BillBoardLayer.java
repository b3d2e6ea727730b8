package com.renvinor.vectorlayers;

import com.renvinor.geometry.BillBoard;
import com.renvinor.projections.Projection;
import com.renvinor.vectordatasources.VectorDataSource;

/**
 * Vector layer of billboards. Besides the vector cull, the billboard culler places the visible
 * billboards that may not overlap.
 *
 * @param <T>
 *            billboard type
 */
public abstract class BillBoardLayer<T extends BillBoard> extends VectorLayer<T> {

    protected BillBoardLayer(final VectorDataSource<T> dataSource) {
        super(dataSource);
    }

    protected BillBoardLayer(final Projection projection) {
        super(projection);
    }

    /**
     * Billboards are drawn back to front by their distance from the camera.
     */
    public boolean isZOrdered() {
        return true;
    }
}
