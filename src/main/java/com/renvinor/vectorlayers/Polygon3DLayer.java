/*
 * Vector layer whose elements are Polygon3D objects; both constructors go straight to VectorLayer,
 * one with a projection and one with an existing data source.
 */
package com.renvinor.vectorlayers;

import com.renvinor.geometry.Polygon3D;
import com.renvinor.projections.Projection;
import com.renvinor.vectordatasources.VectorDataSource;

/** A vector layer that renders extruded 3D polygons. */
public class Polygon3DLayer extends VectorLayer<Polygon3D> {

    public Polygon3DLayer(final Projection projection) {
        super(projection);
    }

    public Polygon3DLayer(final VectorDataSource<Polygon3D> dataSource) {
        super(dataSource);
    }
}
