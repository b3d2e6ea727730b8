/*
 * Holds a data source's projection and its change listeners, and forwards change events to every
 * listener. An element reports its own change through onElementChanged. Subclasses call
 * notifyElementsChanged when elements are added or removed.
 */
package com.renvinor.vectordatasources;

import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Vector data source that keeps its change listeners and notifies them.
 *
 * @param <T>
 *            vector element type
 */
public abstract class AbstractVectorDataSource<T extends VectorElement> implements VectorDataSource<T> {
    protected final Projection projection;
    /**
     * Copy-on-write, so a listener can be added or removed while a notification loop runs without
     * a ConcurrentModificationException; the loop goes over the list as it was when it began.
     */
    private final List<OnChangeListener> listeners = new CopyOnWriteArrayList<OnChangeListener>();

    protected AbstractVectorDataSource(Projection projection) {
        this.projection = projection;
    }

    @Override
    public Projection getProjection() {
        return projection;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onElementChanged(VectorElement element) {
        // The cast is unchecked because of type erasure, so the element is passed on as it came.
        notifyElementChanged((T) element);
    }

    @Override
    public void addOnChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeOnChangeListener(OnChangeListener listener) {
        listeners.remove(listener);
    }

    protected void notifyElementsChanged() {
        for (OnChangeListener listener : listeners) {
            listener.onElementsChanged();
        }
    }

    protected void notifyElementChanged(T element) {
        for (OnChangeListener listener : listeners) {
            listener.onElementChanged(element);
        }
    }
}
