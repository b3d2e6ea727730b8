package com.renvinor.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Growable byte array for vertex colors, handed to GL through a reused direct buffer.
 */
public class ByteVertexBuffer {
    private byte[] data = new byte[256];
    private int size;
    private ByteBuffer buffer;

    public void add(byte x, byte y, byte z, byte w) {
        if (size + 4 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[size++] = x;
        data[size++] = y;
        data[size++] = z;
        data[size++] = w;
    }

    public void clear() {
        size = 0;
    }

    /**
     * Number of bytes added.
     */
    public int size() {
        return size;
    }

    /**
     * Copies count bytes starting at offset into a direct buffer whose capacity is count. Its
     * storage is reused by the next call, so it is valid until then.
     */
    public Buffer build(int offset, int count) {
        if (buffer == null || buffer.capacity() < count) {
            buffer = ByteBuffer.allocateDirect(Math.max(count, 256)).order(ByteOrder.nativeOrder());
        }
        ((Buffer) buffer).clear();
        buffer.put(data, offset, count);
        ((Buffer) buffer).flip();
        return buffer.slice();
    }
}
