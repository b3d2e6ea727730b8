package com.renvinor.geometry;

import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base class of the elements drawn on the map surface: points, lines and polygons.
 */
public abstract class Geometry extends VectorElement {
    public Geometry(Label label, StyleSet<? extends Style> styleSet, Object userData) {
        super(label, styleSet, userData);
    }
}
