package com.renvinor.vectordatasources;

import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;

import java.util.Collection;

/**
 * Source of the vector elements of a layer.
 *
 * @param <T>
 *            vector element type
 */
public interface VectorDataSource<T extends VectorElement> {
    /**
     * Listener for changes in a data source.
     */
    interface OnChangeListener {
        /**
         * Called when one element changed.
         */
        void onElementChanged(VectorElement element);

        /**
         * Called when elements were added or removed.
         */
        void onElementsChanged();
    }

    /**
     * Returns the projection of the element coordinates.
     */
    Projection getProjection();

    /**
     * Returns the extent of all elements in the data source projection, or null if unknown.
     */
    Envelope getDataExtent();

    /**
     * Returns the elements in the area of the cull state.
     */
    Collection<T> loadElements(CullState cullState);

    /**
     * Called by an element of this data source when it changed.
     */
    void onElementChanged(VectorElement element);

    void addOnChangeListener(OnChangeListener listener);

    void removeOnChangeListener(OnChangeListener listener);
}
