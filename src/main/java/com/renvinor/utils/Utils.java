package com.renvinor.utils;

public class Utils {

    /**
     * Clamps value into min..max.
     */
    public static float toRange(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Clamps value into min..max.
     */
    public static double toRange(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b.
     */
    public static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Smallest power of two that is at least value; 1 for values up to 1.
     */
    public static int upperPow2(int value) {
        int result = 1;
        while (result < value) {
            result <<= 1;
        }
        return result;
    }
}
