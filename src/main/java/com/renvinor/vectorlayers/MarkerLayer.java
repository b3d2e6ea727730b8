/*
 * Splits markers by runtime type. DynamicMarker instances go to a separate unculled source owned
 * by the layer, and all other markers go through the inherited quadtree-backed path. Single add
 * and remove calls are wrapped in one-element lists, so each case goes through the same
 * partitioning in addAll and removeAll. Extent and visible-element queries merge both sets, with
 * the dynamic markers appended in full to every culled result. The dynamic source gets its own
 * change listener, registered and removed alongside the inherited ones.
 */
package com.renvinor.vectorlayers;

import com.renvinor.components.CullState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.geometry.DynamicMarker;
import com.renvinor.geometry.Marker;
import com.renvinor.projections.Projection;
import com.renvinor.vectordatasources.UnculledVectorDataSource;
import com.renvinor.vectordatasources.VectorDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A vector layer that renders markers (billboards). */
public class MarkerLayer extends BillBoardLayer<Marker> {
    /**
     * Created with the same projection as the layer; its elements are never culled by the view.
     */
    protected final UnculledVectorDataSource<DynamicMarker> dynamicMarkerDataSource;
    /**
     * Non-null only between registerDataSourceListeners and unregisterDataSourceListeners.
     */
    protected DataSourceChangeListener dynamicMarkerDataSourceListener = null;

    /**
     * Constructs a vector layer with given vector data source.
     * 
     * @param dataSource
     *            Vector data source of default type
     */
    public MarkerLayer(final VectorDataSource<Marker> dataSource) {
        super(dataSource);
        this.dynamicMarkerDataSource = new UnculledVectorDataSource<DynamicMarker>(dataSource.getProjection());
    }

    /**
     * Constructs a vector layer.
     * 
     * @param projection
     *            Base projection to use
     */
    public MarkerLayer(final Projection projection) {
        super(projection);
        this.dynamicMarkerDataSource = new UnculledVectorDataSource<DynamicMarker>(projection);
    }

    @Override
    public void clear() {
        // The snapshot is taken before clearing so the removed dynamic markers can be detached
        // from the layer afterwards.
        final Collection<DynamicMarker> elements = this.dynamicMarkerDataSource.getAll();
        this.dynamicMarkerDataSource.clear();
        for (final DynamicMarker element : elements) {
            element.detachFromLayer();
        }

        super.clear();
    }

    @Override
    public void add(final Marker element) {
        final List<Marker> list = new ArrayList<Marker>();
        list.add(element);
        this.addAll(list);
    }

    @Override
    public void addAll(final Collection<? extends Marker> elements) {
        final List<Marker> staticMarkers = new ArrayList<Marker>();
        final List<DynamicMarker> dynamicMarkers = new ArrayList<DynamicMarker>();

        for (final Marker element : elements) {
            if (element instanceof DynamicMarker) {
                dynamicMarkers.add((DynamicMarker) element);
            } else {
                staticMarkers.add(element);
            }
        }

        // Dynamic markers are attached to the layer before they enter the source, matching the
        // order the inherited addAll uses for static markers.
        for (final DynamicMarker vectorElement : dynamicMarkers) {
            vectorElement.attachToLayer(this);
        }
        this.dynamicMarkerDataSource.addAll(dynamicMarkers);
        super.addAll(staticMarkers);
    }

    @Override
    public void remove(final Marker element) {
        final List<Marker> list = new ArrayList<Marker>();
        list.add(element);
        this.removeAll(list);
    }

    @Override
    public void removeAll(final Collection<? extends Marker> elements) {
        final List<Marker> staticMarkers = new ArrayList<Marker>();
        final List<DynamicMarker> dynamicMarkers = new ArrayList<DynamicMarker>();

        for (final Marker element : elements) {
            if (element instanceof DynamicMarker) {
                dynamicMarkers.add((DynamicMarker) element);
            } else {
                staticMarkers.add(element);
            }
        }

        // Removal from the source comes before detaching from the layer, the reverse of adding.
        this.dynamicMarkerDataSource.removeAll(dynamicMarkers);
        for (final DynamicMarker vectorElement : dynamicMarkers) {
            vectorElement.detachFromLayer();
        }
        super.removeAll(staticMarkers);
    }

    @Override
    public Envelope getDataExtent() {
        final MutableEnvelope envelope = new MutableEnvelope(super.getDataExtent());
        final Envelope dynamicExtent = this.dynamicMarkerDataSource.getDataExtent();
        if (dynamicExtent != null) {
            envelope.add(dynamicExtent);
        }
        return new Envelope(envelope);
    }

    @Override
    protected List<Marker> loadVisibleElements(final CullState cullState) {
        final List<Marker> elements = super.loadVisibleElements(cullState);
        // The inherited method builds a fresh list, so appending here does not touch either
        // source; all dynamic markers are added whatever the cull state.
        elements.addAll(this.dynamicMarkerDataSource.getAll());
        return elements;
    }

    @Override
    protected void registerDataSourceListeners() {
        super.registerDataSourceListeners();

        this.dynamicMarkerDataSourceListener = new DataSourceChangeListener();
        // Changes to dynamic markers trigger the same visible-element refresh as changes to the
        // other sources.
        this.dynamicMarkerDataSource.addOnChangeListener(this.dynamicMarkerDataSourceListener);
    }

    @Override
    protected void unregisterDataSourceListeners() {
        // Removal runs in the reverse order of registration: the dynamic listener first, then the
        // inherited ones.
        this.dynamicMarkerDataSource.removeOnChangeListener(this.dynamicMarkerDataSourceListener);
        this.dynamicMarkerDataSourceListener = null;

        super.unregisterDataSourceListeners();
    }
}
