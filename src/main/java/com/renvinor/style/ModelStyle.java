package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Style of a 3D model. Models carry their own materials, so the style only tints them.
 */
public class ModelStyle extends Style {
    public ModelStyle(Color color) {
        super(color);
    }
}
