package com.renvinor.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Watermark of an unlicensed map: a plain grey badge in the lower left corner.
 */
public class DefaultOverlay extends OverlayElement {

    public DefaultOverlay() {
        bitmap = Bitmap.createBitmap(128, 32, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xb0606060);
        new Canvas(bitmap).drawRoundRect(new RectF(0, 0, 128, 32), 8, 8, paint);
        posX = -1;
        posY = -1;
        scale = 0.3f;
    }
}
