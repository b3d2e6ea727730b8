package com.renvinor.overlay;

import android.graphics.Bitmap;

/**
 * Bitmap drawn on top of the map. posX and posY place it from -1 (left, bottom) to 1 (right,
 * top); scale is its longer side as a fraction of the screen.
 */
public class OverlayElement {
    public Bitmap bitmap;
    public float posX;
    public float posY;
    public float scale;
}
