package com.renvinor.style;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;

/**
 * Style of a line geometry. The texture width is the line width and the picking width the width
 * of its clickable band, both in zoom-0 render units.
 */
public class LineStyle extends Style {
    public final TextureInfo textureInfo;
    public final float pickingWidth;
    /**
     * How segments meet: 0 no join, 1 bevel, anything else round.
     */
    public final int lineJoinMode;
    /**
     * Style of the points drawn at the vertices, or null for none.
     */
    public final PointStyle pointStyle;

    public LineStyle(Color color, TextureInfo textureInfo, float pickingWidth, int lineJoinMode, PointStyle pointStyle) {
        super(color);
        this.textureInfo = textureInfo;
        this.pickingWidth = pickingWidth;
        this.lineJoinMode = lineJoinMode;
        this.pointStyle = pointStyle;
    }
}
