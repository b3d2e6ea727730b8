package com.renvinor.style;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;

/**
 * Style of a point geometry: a texture lying on the surface. The texture and picking sizes are in
 * zoom-0 render units.
 */
public class PointStyle extends Style {
    public final TextureInfo textureInfo;
    public final float pickingSize;

    public PointStyle(Color color, TextureInfo textureInfo, float pickingSize) {
        super(color);
        this.textureInfo = textureInfo;
        this.pickingSize = pickingSize;
    }
}
