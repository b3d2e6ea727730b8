package com.renvinor.vectorlayers;

import com.renvinor.geometry.NMLModel;
import com.renvinor.projections.Projection;
import com.renvinor.vectordatasources.VectorDataSource;

/**
 * A vector layer that renders 3D 
 * models. Models must be in Renvinor 3D model (nml) format.
 */
public class NMLModelLayer extends VectorLayer<NMLModel> {

    /**
     * Constructor for NMLModelLayer.
     * 
     * @param projection
     *            Base projection to use for this layer.
     */
    public NMLModelLayer(final Projection projection) {
        // No external source is set, so only elements added to this layer are shown.
        super(projection);
    }

    /**
     * Constructor for NMLModelLayer.
     * 
     * @param dataSource
     *            Data source with elements content.
     */
    public NMLModelLayer(final VectorDataSource<NMLModel> dataSource) {
        // The projection comes from the given source. Loaded models are attached to this layer
        // only while they are visible.
        super(dataSource);
    }
}
