package com.renvinor.style;

import com.renvinor.components.Color;

/**
 * Base class of all element styles. Styles are compared by identity, so renderers that group
 * elements by style share one batch per style object.
 */
public abstract class Style {
    public final Color color;

    protected Style(Color color) {
        this.color = color;
    }
}
