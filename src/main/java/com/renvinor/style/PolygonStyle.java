package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Style of a polygon: its fill color and an optional outline.
 */
public class PolygonStyle extends Style {
    /**
     * Style of the outline, or null for none.
     */
    public final LineStyle lineStyle;

    public PolygonStyle(Color color, LineStyle lineStyle) {
        super(color);
        this.lineStyle = lineStyle;
    }
}
