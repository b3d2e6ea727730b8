/*
 * Appends longs to an array that doubles when full; toArray copies out only the first size values.
 */
package com.renvinor.utils;

import java.util.Arrays;

/**
 * Growable list of primitive longs.
 */
public class LongArrayList {
    private long[] data = new long[16];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
