package com.renvinor.vectorlayers;

import com.renvinor.geometry.Geometry;
import com.renvinor.projections.Projection;
import com.renvinor.vectordatasources.VectorDataSource;

/** A vector layer that renders points, lines and polygons. */
public class GeometryLayer extends VectorLayer<Geometry> {

    public GeometryLayer(final Projection projection) {
        super(projection);
    }

    public GeometryLayer(final VectorDataSource<Geometry> dataSource) {
        super(dataSource);
    }
}
