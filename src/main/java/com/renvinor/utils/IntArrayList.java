/*
 * Stores ints in an array that doubles when full, with size counting the used prefix; clear only
 * resets size, so the grown array is kept for reuse.
 */
package com.renvinor.utils;

import java.util.Arrays;

/**
 * Growable list of primitive ints.
 */
public class IntArrayList {
    private int[] data = new int[16];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public int get(int index) {
        // Slots from size up to the array length hold stale or zero values, so they are rejected
        // here.
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
        }
        return data[index];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }
}
