package com.renvinor.style;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.TextureInfo;

/**
 * Style of a marker: a bitmap drawn facing the camera, centred on the marker position.
 */
public class MarkerStyle extends BillBoardStyle {
    private static final float[] FULL_TEXTURE = { 0, 1, 1, 1, 0, 0, 1, 0 };

    public final TextureInfo textureInfo;
    /**
     * Solid white texture of the marker size, so a click anywhere on the marker's quad picks it.
     */
    public final TextureInfo pickingTextureInfo;

    private MarkerStyle(Builder builder) {
        super(new Color(builder.color), 0, 0, 0, 0, 0, 0, true, 0);
        float width = builder.bitmap.getWidth() * builder.size * UNITS_PER_PIXEL;
        float height = builder.bitmap.getHeight() * builder.size * UNITS_PER_PIXEL;
        this.textureInfo = new TextureInfo(builder.bitmap, FULL_TEXTURE, width, height);

        Bitmap pickingBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pickingBitmap.eraseColor(android.graphics.Color.WHITE);
        this.pickingTextureInfo = new TextureInfo(pickingBitmap, FULL_TEXTURE, width, height);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Bitmap bitmap;
        private float size = 1;
        private int color = android.graphics.Color.WHITE;

        /**
         * Sets the marker image.
         */
        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /**
         * Sets the scale of the image: 1 draws one screen pixel per bitmap pixel.
         */
        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        /**
         * Sets the ARGB color the image is multiplied with.
         */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public MarkerStyle build() {
            return new MarkerStyle(this);
        }
    }
}
