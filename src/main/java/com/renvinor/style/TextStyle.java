package com.renvinor.style;

import android.graphics.Typeface;

import com.renvinor.components.Color;

/**
 * Style of a text element: the text is drawn in the style color, centred on its position.
 */
public class TextStyle extends BillBoardStyle {
    /**
     * Font size in screen pixels.
     */
    public final float size;
    public final Typeface font;

    public TextStyle(Color color, float size, Typeface font, int orientation, boolean allowOverlap, int placementPriority) {
        super(color, 0, 0, 0, 0, 0, orientation, allowOverlap, placementPriority);
        this.size = size;
        this.font = font;
    }
}
