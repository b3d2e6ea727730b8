/*
 * Keeps vector elements in a quadtree keyed by each element's internal envelope. A hash map
 * records the envelope each element was inserted under, so the element can still be found and
 * removed from the tree after its current envelope has moved. Every read and write of the map and
 * tree holds this object's monitor. Change notifications are sent after that lock is released.
 * onElementChanged re-indexes an element whose envelope changed, and loadElements answers view
 * queries by searching the tree with the cull envelope.
 */
package com.renvinor.vectordatasources;

import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.projections.Projection;
import com.renvinor.utils.Quadtree;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vector data source that indexes its elements with a quadtree.
 *
 * @param <T>
 *            Vector element type
 */
public class QuadTreeVectorDataSource<T extends VectorElement> extends AbstractVectorDataSource<T> {

    /** Zero envelope to use for invalid elements */
    private static final Envelope EMPTY_ENVELOPE = new Envelope(0, 0, 0, 0);

    /** Mapping from inserted elements to their envelopes */
    private final Map<T, Envelope> elementEnvelopeMap = new HashMap<T, Envelope>();

    /**
     * The quadtree for all elements.
     */
    private final Quadtree<T> quadtree = new Quadtree<T>();

    /**
     * Constructor for QuadTreeVectorDataSource.
     *
     * @param projection
     *            Base projection for this data source.
     */
    public QuadTreeVectorDataSource(final Projection projection) {
        super(projection);
    }

    /**
     * Takes the element list before emptying the tree so each former element can still be
     * detached; listeners are told once afterwards.
     */
    public void clear() {
        final List<T> elements;
        synchronized (this) {
            elements = this.quadtree.getAll();
            this.elementEnvelopeMap.clear();
            this.quadtree.clear();

            for (final T element : elements) {
                element.detachFromDataSource();
            }
        }

        this.notifyElementsChanged();
    }

    public void add(final T element) {
        synchronized (this) {
            // Membership is checked against the map, not the tree; adding an element already
            // present throws instead of indexing it twice.
            if (this.elementEnvelopeMap.containsKey(element)) {
                throw new UnsupportedOperationException(
                        "Element already added");
            }
            element.attachToDataSource(this);
            // The envelope is read after the element is attached to this source; it is the zero
            // envelope unless the element has a layer and an internal envelope.
            final Envelope envelope = getElementEnvelope(element);
            this.elementEnvelopeMap.put(element, envelope);
            this.quadtree.insert(envelope, element);
        }

        // The notification is sent after the synchronized block ends, so listeners run without
        // this source's monitor held.
        this.notifyElementsChanged();
    }

    public void addAll(final Collection<? extends T> elements) {
        synchronized (this) {
            for (final T element : elements) {
                // A duplicate stops the loop with an exception: elements earlier in the collection
                // stay added, and no notification is sent.
                if (this.elementEnvelopeMap.containsKey(element)) {
                    throw new UnsupportedOperationException(
                            "Element already added");
                }
                element.attachToDataSource(this);
                final Envelope envelope = getElementEnvelope(element);
                this.elementEnvelopeMap.put(element, envelope);
                this.quadtree.insert(envelope, element);
            }
        }

        this.notifyElementsChanged();
    }

    public void remove(final T element) {

        synchronized (this) {
            // The stored envelope, not the element's current one, locates it in the tree; an
            // element never added yields null and is skipped, though listeners are still notified
            // below.
            final Envelope envelope = this.elementEnvelopeMap.get(element);
            if (envelope != null) {
                this.quadtree.remove(envelope, element);
                this.elementEnvelopeMap.remove(element);
                element.detachFromDataSource();
            }
        }

        this.notifyElementsChanged();
    }

    public void removeAll(final Collection<? extends T> elements) {
        synchronized (this) {
            for (final T element : elements) {
                final Envelope envelope = this.elementEnvelopeMap.get(element);
                if (envelope != null) {
                    this.quadtree.remove(envelope, element);
                    this.elementEnvelopeMap.remove(element);
                    element.detachFromDataSource();
                }
            }
        }

        this.notifyElementsChanged();
    }

    public Collection<T> getAll() {
        synchronized (this) {
            return this.quadtree.getAll();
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
            // Each stored envelope is converted out of internal coordinates and merged, so the
            // extent reflects where elements were last indexed.
            for (final Envelope e : this.elementEnvelopeMap.values()) {
                envelope.add(this.projection.fromInternal(e));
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
        synchronized (this) {
            // Only elements whose indexed envelope the quadtree matches against the cull envelope
            // are returned.
            return this.quadtree.query(cullState.envelope);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.renvinor.vectordatasources.VectorDataSource#onElementChanged(com.renvinor
     * .geometry.VectorElement)
     */
    @Override
    public void onElementChanged(final VectorElement element) {
        synchronized (this) {
            final Envelope envelope = this.elementEnvelopeMap.get(element);
            final Envelope newEnvelope = getElementEnvelope(element);
            // Re-indexing happens only when the envelope changed: an element whose envelope moved
            // is removed under the old envelope and inserted under the new one, while an equal
            // envelope leaves the tree untouched.
            if (!newEnvelope.equals(envelope)) {
                this.elementEnvelopeMap.put((T) element, newEnvelope);
                this.quadtree.remove(envelope, (T) element);
                this.quadtree.insert(newEnvelope, (T) element);
            }
        }

        // The single-element notification is sent whether or not the envelope changed.
        this.notifyElementChanged((T) element);
    }

    /**
     * Gives the zero envelope when the element has no layer or no internal envelope, so every
     * element gets a non-null key in the map and the tree.
     */
    private Envelope getElementEnvelope(final VectorElement element) {
        if ((element.getLayer() != null)) {
            final Envelope envelope = element.getInternalEnvelope();
            if (envelope != null) {
                return envelope;
            }
        }
        return EMPTY_ENVELOPE;
    }
}
