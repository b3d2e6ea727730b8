package com.renvinor.vectorlayers;

import com.renvinor.geometry.Text;
import com.renvinor.projections.Projection;
import com.renvinor.vectordatasources.VectorDataSource;

/** A vector layer that renders texts. */
public class TextLayer extends BillBoardLayer<Text> {

    public TextLayer(final Projection projection) {
        super(projection);
    }

    public TextLayer(final VectorDataSource<Text> dataSource) {
        super(dataSource);
    }

    /**
     * Texts fade in when they appear.
     */
    public boolean isTextFading() {
        return true;
    }
}
