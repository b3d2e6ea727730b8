package com.renvinor.geometry;

import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.ui.Label;

/**
 * Marker that moves often. A marker layer keeps dynamic markers out of its spatial index and
 * returns them on every cull, so moving one never reindexes the layer.
 */
public class DynamicMarker extends Marker {
    public DynamicMarker(MapPos mapPos, Label label, MarkerStyle style, Object userData) {
        super(mapPos, label, style, userData);
    }
}
