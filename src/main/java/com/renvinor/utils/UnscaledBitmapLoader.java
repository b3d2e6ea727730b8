package com.renvinor.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads resource bitmaps at their stored pixel size, without scaling to the screen density.
 */
public class UnscaledBitmapLoader {

    public static Bitmap decodeResource(Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }
}
