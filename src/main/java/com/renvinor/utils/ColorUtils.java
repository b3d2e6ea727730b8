package com.renvinor.utils;

/**
 * Encodes ids as opaque RGB colors for the picking buffer (red holds the high byte) and decodes
 * them back. The white that the picking buffer is cleared to decodes to 0xFFFFFF, past any id in
 * use.
 */
public class ColorUtils {

    public static void encodeIntAsColor(int id, byte[] color) {
        color[0] = (byte) (id >> 16);
        color[1] = (byte) (id >> 8);
        color[2] = (byte) id;
        color[3] = (byte) 0xff;
    }

    public static void encodeIntAsFloatColor(int id, float[] color) {
        color[0] = ((id >> 16) & 0xff) / 255.0f;
        color[1] = ((id >> 8) & 0xff) / 255.0f;
        color[2] = (id & 0xff) / 255.0f;
        color[3] = 1.0f;
    }

    public static float[] encodeIntAsFloatColor(int id) {
        float[] color = new float[4];
        encodeIntAsFloatColor(id, color);
        return color;
    }

    public static int decodeIntFromColor(byte[] color) {
        return ((color[0] & 0xff) << 16) | ((color[1] & 0xff) << 8) | (color[2] & 0xff);
    }
}
