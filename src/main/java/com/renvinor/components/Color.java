package com.renvinor.components;

/**
 * Color with components in 0..1, made from a packed 0xAARRGGBB value.
 */
public class Color {
    public final float r;
    public final float g;
    public final float b;
    public final float a;

    public Color(int argb) {
        this.a = ((argb >>> 24) & 0xff) / 255.0f;
        this.r = ((argb >>> 16) & 0xff) / 255.0f;
        this.g = ((argb >>> 8) & 0xff) / 255.0f;
        this.b = (argb & 0xff) / 255.0f;
    }
}
