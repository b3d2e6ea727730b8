package com.renvinor.vectorlayers;

import com.renvinor.components.Components;
import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.tasks.Task;
import com.renvinor.vectordatasources.QuadTreeVectorDataSource;
import com.renvinor.vectordatasources.VectorDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A layer that renders vector elements: points, lines and polygons.
 * 
 * @param <T>
 *            Vector element type
 */
public abstract class VectorLayer<T extends VectorElement> extends Layer {

    protected final VectorDataSource<T> dataSource;
    protected final QuadTreeVectorDataSource<T> internalDataSource;
    protected DataSourceChangeListener dataSourceListener = null;
    protected DataSourceChangeListener internalDataSourceListener = null;
    /**
     * Null until the first reflection check, then cached for this instance.
     */
    private Boolean calculateVisibleElementsOverridden = null;
    @Deprecated
    protected final ReentrantLock modifyLock = new ReentrantLock();

    private volatile List<T> visibleElementsList;

    /**
     * Elements from the external source that are currently attached to this layer. The whole set
     * is replaced on each load, and it is guarded by synchronizing on the current set object.
     */
    @SuppressWarnings("deprecation")
    private volatile Set<T> dataSourceElements = new HashSet<T>();

    /**
     * Constructor for VectorLayer.
     * 
     * @param dataSource
     *            Data source for content.
     */
    protected VectorLayer(final VectorDataSource<T> dataSource) {
        super(dataSource.getProjection());
        this.dataSource = dataSource;
        // The internal quadtree source uses the layer projection, so both sources share
        // coordinates.
        this.internalDataSource = new QuadTreeVectorDataSource<T>(this.projection);
    }

    /**
     * Constructor for VectorLayer with default data source.
     * 
     * @param projection
     *            Base projection to use for this layer.
     */
    protected VectorLayer(final Projection projection) {
        super(projection);
        this.dataSource = null;
        this.internalDataSource = new QuadTreeVectorDataSource<T>(this.projection);
    }

    /** Clears the vector layer, removing all vector elements. */
    public void clear() {
        // The snapshot is taken before clearing so elements can be detached afterwards.
        final Collection<T> elements = this.internalDataSource.getAll();
        this.internalDataSource.clear();
        for (final T element : elements) {
            element.detachFromLayer();
        }
    }

    /**
     * Adds a new vector element to the layer.
     * 
     * @param element
     *            Element to add.
     */
    public void add(final T element) {
        final List<T> elementList = new ArrayList<T>();
        elementList.add(element);
        this.addAll(elementList);
    }

    /**
     * Add several new vector elements to the layer.
     * 
     * @param elements
     *            Elements to add. *
     */
    public void addAll(final Collection<? extends T> elements) {
        for (final T element : elements) {
            // Attach first: the quadtree source indexes an element by its internal envelope only
            // when the element has a layer.
            element.attachToLayer(this);
        }
        this.internalDataSource.addAll(elements);
    }

    /**
     * Removes a vector element from this layer.
     * 
     * @param element
     *            Element to remove
     */
    public void remove(final T element) {
        final List<T> elementList = new ArrayList<T>();
        elementList.add(element);
        this.removeAll(elementList);
    }

    /**
     * Removes a list of vector elements from this layer.
     * 
     * @param elements
     *            Elements to remove *
     */
    public void removeAll(final Collection<? extends T> elements) {
        // Remove before detaching, the reverse of adding. The quadtree removal uses the envelope
        // each element was indexed under.
        this.internalDataSource.removeAll(elements);
        for (final T element : elements) {
            element.detachFromLayer();
        }
    }

    /**
     * @deprecated Use {@link #onElementChanged(VectorElement)} instead.
     */
    @SuppressWarnings("javadoc")
    @Deprecated
    public void elementUpdated(final VectorElement element) {
        this.onElementChanged(element);
    }

    /** Recalculates the internal state of a changed element if a render projection is set. */
    public void onElementChanged(final VectorElement element) {
        // Without a render projection, internal state is not computed here. setRenderProjection
        // computes it for all elements once a projection is set.
        if (this.renderProjection != null) {
            element.calculateInternalState();
        }
    }

    /**
     * Get the combined extent of the internal and the external data source.
     * 
     * @return Data extent, or null if the external data source has no extent.
     */
    public Envelope getDataExtent() {
        final MutableEnvelope dataExtent = new MutableEnvelope();
        final Envelope datasourceExtent = this.internalDataSource.getDataExtent();
        if (datasourceExtent != null) {
            dataExtent.add(datasourceExtent);
        }
        if (this.dataSource != null) {
            final Envelope envelope = this.dataSource.getDataExtent();
            // An unknown extent in the external source makes the combined extent unknown.
            if (envelope == null) {
                return null;
            }
            dataExtent.add(envelope);
        }
        return new Envelope(dataExtent);
    }

    /**
     * Get the data source used to create this layer, if any.
     * 
     * @return Data source for content or null for default data source.
     */
    public VectorDataSource<T> getDataSource() {
        return this.dataSource;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvinor.layers.Layer#setProjection(com.renvinor.projections.Projection)
     */
    @Override
    public void setProjection(final Projection projection) {
        // Only an equal projection is accepted, and it changes nothing.
        if (!projection.equals(this.projection)) {
            throw new UnsupportedOperationException(
                    "Can not change projection of vector elements");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvinor.layers.Layer#setRenderProjection(com.renvinor.renderprojections.RenderProjection)
     */
    @Override
    public void setRenderProjection(final RenderProjection renderProjection) {
        if (renderProjection != this.renderProjection) {
            this.renderProjection = renderProjection;
            // The cached list was computed under the old render projection.
            this.visibleElementsList = null;

            // force recalculate element internal state
            if (renderProjection != null) {
                // Locks whichever set is current at this moment, because loadVisibleElements
                // replaces the field.
                synchronized(dataSourceElements) {
                    for (T element : dataSourceElements) {
                        element.calculateInternalState();
                    }
                }
                Collection<T> elements = internalDataSource.getAll();
                for (T element : elements) {
                    element.calculateInternalState();
                }
                // Reinserting makes the quadtree reindex under envelopes computed for the new
                // render projection.
                internalDataSource.clear();
                internalDataSource.addAll(elements);
            }

            this.updateVisibleElements();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvinor.layers.Layer#setVisible(boolean)
     */
    @Override
    public void setVisible(final boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            this.updateVisibleElements();
        }
    }

    /**
     * List of elements visible with current Active style (zoom level).
     * 
     * @return List of filtered and styles elements.
     */
    public List<T> getVisibleElements() {
        return this.visibleElementsList;
    }

    /**
     * Set precalculated visible elements list.
     * 
     * @deprecated Use {@link #setVisibleElements(List)} instead.
     */
    @SuppressWarnings("javadoc")
    @Deprecated
    public void setVisibleElementsList(final List<T> list) {
        setVisibleElements(list);
    }

    public void setVisibleElements(final List<T> list) {
        // The list is stored first, then the renderer is told. Without components the list is only
        // stored.
        this.visibleElementsList = list;

        final Components components = this.getComponents();
        if (components != null) {
            // notify the renderer that the visible elements of this layer changed
            components.mapRenderers.getMapRenderer().layerVisibleElementsChanged(this);
        }
    }

    /**
     * Override this method to delay visibility calculation to background
     * thread, and preventing UI thread blocking. Commonly used to calculate
     * visible elements (calculateVisibleElements(), etc.) against a database in
     * background thread.
     * 
     * @param cullState
     *            object with current camera state settings
     */
    public void calculateVisibleElements(final CullState cullState) {
        // Reflection checks whether a subclass overrides the legacy (Envelope, int) method.
        // getMethod also finds inherited public methods, so a method declared in VectorLayer means
        // no override.
        if (this.calculateVisibleElementsOverridden == null) {
            try {
                this.calculateVisibleElementsOverridden = this.getClass().getMethod(
                        "calculateVisibleElements", Envelope.class, int.class)
                        .getDeclaringClass() != VectorLayer.class;
            }
            catch (SecurityException e) {
                this.calculateVisibleElementsOverridden = false;
            }
            catch (NoSuchMethodException e) {
                this.calculateVisibleElementsOverridden = false;
            }
        }

        if (!this.calculateVisibleElementsOverridden) {
            // Default implementation, uses VisibilityCullTask.
            this.executeVisibilityCalculationTask(this.createCullTask(cullState));
        } else {
            // Backward compatibility, delegate to the overridden legacy method.
            this.calculateVisibleElements(cullState.envelope, cullState.zoom);
        }
    }

    /**
     * Run certain task in background thread.
     * 
     * @param task
     *            calculation job
     */
    protected void executeVisibilityCalculationTask(final Runnable task) {
        final Components components = this.getComponents();
        if (components != null) {
            // Without components the task is not run and the visible list stays as it is.
            components.vectorTaskPool.execute(task, 0, this);
        }
    }

    /**
     * Create culling task that loads visible vector elements from this vector
     * layer and determines their visual look (style) based on current camera
     * state.
     * 
     * @param cullState
     *            cullState object with current camera state settings
     * @return Task object prepared for background execution
     */
    protected Task createCullTask(final CullState cullState) {
        return new VisibilityCullTask(cullState);
    }

    /**
     * Legacy hook; when overridden it is called instead of the default cull task.
     * Prefer overriding {@link #calculateVisibleElements(CullState)}.
     * @param cullRect visible area
     * @param zoom view renderers zoom level
     */
    public void calculateVisibleElements(final Envelope cullRect, final int zoom) {
    }

    /** Force map views to reload data and repaint all elements. */
    public void updateVisibleElements() {
        Components components = getComponents();
        if (components != null) {
            components.mapRenderers.getMapRenderer().layerChanged(this);
        }
    }

    /**
     * Cull elements visible in current view ones. This is part of culling
     * process.
     * 
     * @param cullState
     *            Current camera view state
     * @return List of currently visible elements
     */
    protected List<T> loadVisibleElements(final CullState cullState) {
        final Components components = this.getComponents();

        final List<T> list = new ArrayList<T>();

        list.addAll(this.internalDataSource.loadElements(cullState));
        if (components != null) {
            final VectorElement selectedElement = components.mapRenderers.getMapRenderer()
                    .getSelectedVectorElement();
            // The selected element stays in the list even when the cull query misses it, but only
            // if it belongs to this layer and the internal source.
            if (selectedElement != null
                    && selectedElement.getLayer() == this
                    && (Object) selectedElement.getDataSource() == this.internalDataSource
                    && !list.contains(selectedElement)) {
                list.add((T) selectedElement);
            }
        }

        if (this.dataSource != null) {
            Collection<T> collection = this.dataSource.loadElements(cullState);
            // A null result is treated as empty, so every previously attached element gets
            // detached.
            if (collection == null) {
                collection = new ArrayList<T>();
            }
            synchronized (this.dataSourceElements) {
                // The extra slot leaves room for the selected element.
                final Set<T> elements = new HashSet<T>(collection.size() + 1);
                for (final T element : collection) {
                    // Only newly loaded elements are attached; ones kept from the previous load
                    // are left as they are.
                    if (!this.dataSourceElements.contains(element)) {
                        element.attachToLayer(this);
                    }
                    elements.add(element);
                }
                if (components != null) {
                    final VectorElement selectedElement = components.mapRenderers
                            .getMapRenderer().getSelectedVectorElement();
                    if (selectedElement != null
                            && selectedElement.getLayer() == this
                            && (Object) selectedElement.getDataSource() == this.dataSource
                            && !elements.contains(selectedElement)) {
                        elements.add((T) selectedElement);
                    }
                }
                // Elements missing from this load are detached from the layer.
                for (final T element : this.dataSourceElements) {
                    if (!elements.contains(element)) {
                        element.detachFromLayer();
                    }
                }
                list.addAll(elements);
                // The field is replaced while the old set's monitor is held. Because the field is
                // volatile, the next reader sees the new set.
                this.dataSourceElements = elements;
            }
        }
        return list;
    }

    /**
     * Get current zoom level of the map. Useful to access in callback such as
     * {@link #calculateVisibleElements(Envelope, int)}.
     * 
     * @return zoom Current map zoom level
     */
    public int getCurrentZoomLevel() {
        final Components components = this.getComponents();
        if (components != null) {
            final MapRenderer mapRenderer = components.mapRenderers.getMapRenderer();

            // The camera state is read under the renderer's general lock, which is always released
            // in finally.
            mapRenderer.setGeneralLock(true);
            // Adding 0.001 before truncating absorbs float error: 14.9995 gives 15, while 14.5
            // gives 14.
            float zoomFloat;
            try {
                zoomFloat = mapRenderer.getCameraState().zoom;
            } finally {
                mapRenderer.setGeneralLock(false);
            }
            // drop fraction part of zoom to match vector dataset zoom levels
            return (int) (zoomFloat + 0.001f);
        }
        // Without components the zoom is reported as 0.
        return 0;
    }

    public void onStartMapping() {
        // getVisibleElements returns null until the next cull publishes a list.
        this.visibleElementsList = null;
    }

    public void onStopMapping() {
    }

    protected void registerDataSourceListeners() {
        if (this.dataSource != null) {
            this.dataSourceListener = new DataSourceChangeListener();
            this.dataSource.addOnChangeListener(this.dataSourceListener);
        }

        this.internalDataSourceListener = new DataSourceChangeListener();
        this.internalDataSource.addOnChangeListener(this.internalDataSourceListener);
    }

    protected void unregisterDataSourceListeners() {
        this.internalDataSource.removeOnChangeListener(this.internalDataSourceListener);
        this.internalDataSourceListener = null;

        if (this.dataSource != null) {
            this.dataSource.removeOnChangeListener(this.dataSourceListener);
            this.dataSourceListener = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renvinor.layers.Layer#setComponents(com.renvinor.components.Components)
     */
    @Override
    public synchronized void setComponents(final Components components) {
        super.setComponents(components);

        // Listeners are registered when components are attached and unregistered when they are
        // removed. The internal listener is set whether or not there is an external source.
        if ((components != null) && (this.internalDataSourceListener == null)) {
            this.registerDataSourceListeners();
        } else if ((components == null) && (this.internalDataSourceListener != null)) {
            this.unregisterDataSourceListeners();
        }
    }

    protected class DataSourceChangeListener implements VectorDataSource.OnChangeListener {

        @Override
        public void onElementChanged(final VectorElement element) {
            VectorLayer.this.updateVisibleElements();
        }

        @Override
        public void onElementsChanged() {
            VectorLayer.this.updateVisibleElements();
        }
    }

    /**
     * Loads visible elements, styles them for the cull zoom, then publishes them.
     */
    private class VisibilityCullTask implements Task {

        private final CullState cullState;

        public VisibilityCullTask(final CullState cullState) {
            this.cullState = cullState;
        }

        @Override
        public void run() {
            final List<T> elements = VectorLayer.this.loadVisibleElements(this.cullState);
            for (final T element : elements) {
                // Styles are set before publishing, so the renderer never receives an unstyled
                // list.
                element.setActiveStyle(this.cullState.zoom);
            }
            VectorLayer.this.setVisibleElements(elements);
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }
}
