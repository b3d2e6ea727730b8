/*
 * Holds vector elements in a linked list and returns every one of them for any view, ignoring the
 * cull state, so no spatial index is kept. Mutations run under this object's monitor, and
 * listeners are notified after it is released. getAll and loadElements both hand out a copied
 * list.
 */
package com.renvinor.vectordatasources;

import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/** Simple vector data source that does not implement any culling. */
public class UnculledVectorDataSource<T extends VectorElement> extends
        AbstractVectorDataSource<T> {

    /**
     * Insertion order is kept and duplicates are not rejected, so the same element added twice
     * appears twice.
     */
    private final List<T> elements = new LinkedList<T>();

    /**
     * Constructor for UnculledVectorDataSource.
     * 
     * @param projection
     *            Base projection to use.
     */
    public UnculledVectorDataSource(final Projection projection) {
        super(projection);
    }

    public void clear() {
        synchronized (this) {
            // Removing through the iterator lets each element be detached as it leaves the list.
            final ListIterator<T> it = this.elements.listIterator();
            while (it.hasNext()) {
                final VectorElement element = it.next();
                it.remove();
                element.detachFromDataSource();
            }
        }

        this.notifyElementsChanged();
    }

    public void add(final T element) {
        synchronized (this) {
            // No membership check is made; attach is called even if the element is already in the
            // list.
            element.attachToDataSource(this);
            this.elements.add(element);
        }

        this.notifyElementsChanged();
    }

    public void addAll(final Collection<? extends T> elements) {
        synchronized (this) {
            for (final T element : elements) {
                element.attachToDataSource(this);
                this.elements.add(element);
            }
        }

        this.notifyElementsChanged();
    }

    public void remove(final T element) {
        synchronized (this) {
            // List.remove drops only the first occurrence and returns false when the element is
            // absent, in which case it is not detached.
            if (this.elements.remove(element)) {
                element.detachFromDataSource();
            }
        }

        this.notifyElementsChanged();
    }

    public void removeAll(final Collection<? extends T> elements) {
        // A hash set copy of the argument makes each membership test constant time, and the single
        // pass removes every occurrence of a listed element.
        final Set<T> elementsSet = new HashSet<T>(elements);
        synchronized (this) {
            final ListIterator<T> it = this.elements.listIterator();
            while (it.hasNext()) {
                final VectorElement element = it.next();
                if (elementsSet.contains(element)) {
                    it.remove();
                    element.detachFromDataSource();
                }
            }
        }

        this.notifyElementsChanged();
    }

    public Collection<T> getAll() {
        synchronized (this) {
            // A new list is returned so callers can iterate it after the lock is released while
            // the source keeps changing.
            return new ArrayList<T>(this.elements);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvinor.vectordatasources.VectorDataSource#getDataExtent()
     */
    @Override
    public Envelope getDataExtent() {
        final MutableEnvelope envelope = new MutableEnvelope();
        synchronized (this) {
            for (final VectorElement e : this.elements) {
                // Elements without an internal state are skipped; the rest contribute their
                // internal envelope converted back to the base projection.
                final VectorElement.InternalState state = e.getInternalState();
                if (state != null) {
                    envelope.add(this.projection.fromInternal(state.envelope));
                }
            }
        }
        return new Envelope(envelope);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renvinor.vectordatasources.VectorDataSource#loadElements(com.renvinor
     * .components.CullState)
     */
    @Override
    public Collection<T> loadElements(final CullState cullState) {
        // The cull state is ignored, so every element is returned each time.
        return getAll();
    }
}
