package com.renvinor.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

/**
 * Growable float array for vertex data, handed to GL through a reused direct buffer.
 */
public class FloatVertexBuffer {
    private float[] data = new float[256];
    private int size;
    private FloatBuffer buffer;

    public void add(float x, float y) {
        ensureCapacity(size + 2);
        data[size++] = x;
        data[size++] = y;
    }

    public void add(float x, float y, float z) {
        ensureCapacity(size + 3);
        data[size++] = x;
        data[size++] = y;
        data[size++] = z;
    }

    public void add(float x, float y, float z, float w) {
        ensureCapacity(size + 4);
        data[size++] = x;
        data[size++] = y;
        data[size++] = z;
        data[size++] = w;
    }

    public void clear() {
        size = 0;
    }

    /**
     * Number of floats added.
     */
    public int size() {
        return size;
    }

    /**
     * Copies count floats starting at offset into a direct buffer whose capacity is count. Its
     * storage is reused by the next call, so it is valid until then.
     */
    public FloatBuffer build(int offset, int count) {
        if (buffer == null || buffer.capacity() < count) {
            buffer = ByteBuffer.allocateDirect(Math.max(count, 256) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) buffer).clear();
        buffer.put(data, offset, count);
        ((Buffer) buffer).flip();
        return buffer.slice();
    }

    private void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }
}
