package com.renvinor.overlay;

/**
 * Supplies the overlay of a licensed map. No licence can be verified here, so no provider is
 * ever installed and the map keeps its DefaultOverlay watermark.
 */
public abstract class OverlayProvider {

    public static OverlayProvider getInstance() {
        return null;
    }

    public abstract OverlayElement getOverlayElement();
}
