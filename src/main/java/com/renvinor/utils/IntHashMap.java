/*
 * Maps int keys to values through a power-of-two array of singly linked bucket chains, with
 * indexFor choosing the bucket. put prepends new entries to their chain and doubles the table once
 * size exceeds three quarters of its length. resize relinks the existing entries into the new
 * table instead of creating new ones. get returns null both for a missing key and for a key stored
 * with a null value.
 */
package com.renvinor.utils;

/**
 * Hash map from primitive int keys to values, with chained buckets.
 */
public class IntHashMap<V> {
    private static class Entry<V> {
        final int key;
        V value;
        Entry<V> next;

        Entry(int key, V value, Entry<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }
    }

    /**
     * The length starts at 16 and is only ever doubled, so it stays a power of two, which indexFor
     * depends on.
     */
    private Entry<V>[] table = newTable(16);
    private int size;

    public V get(int key) {
        for (Entry<V> e = table[indexFor(key, table.length)]; e != null; e = e.next) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }

    /**
     * Returns the previous value for the key, or null.
     */
    public V put(int key, V value) {
        int index = indexFor(key, table.length);
        for (Entry<V> e = table[index]; e != null; e = e.next) {
            if (e.key == key) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        table[index] = new Entry<V>(key, value, table[index]);
        // With 16 buckets, the 13th key makes size 13, which is more than 12, so the table grows
        // to 32.
        if (++size > table.length * 3 / 4) {
            resize(table.length * 2);
        }
        return null;
    }

    public void clear() {
        // A fresh 16-bucket table replaces any grown one rather than nulling out its slots.
        table = newTable(16);
        size = 0;
    }

    private void resize(int capacity) {
        Entry<V>[] newTable = newTable(capacity);
        for (Entry<V> head : table) {
            Entry<V> e = head;
            while (e != null) {
                // The next pointer is saved first because relinking overwrites e.next; entries
                // that share a new bucket end up in reversed order.
                Entry<V> next = e.next;
                int index = indexFor(e.key, capacity);
                e.next = newTable[index];
                newTable[index] = e;
                e = next;
            }
        }
        table = newTable;
    }

    /**
     * numberOfTrailingZeros of a power of two is its log2, so capacity 16 shifts by 28 and leaves
     * the top 4 bits, 0..15; the int product wraps modulo 2^32 before the shift.
     */
    private static int indexFor(int key, int capacity) {
        // Fibonacci hashing: the top bits of the product index the power-of-two table.
        return (key * 0x9E3779B9) >>> (32 - Integer.numberOfTrailingZeros(capacity));
    }

    @SuppressWarnings("unchecked")
    private static <V> Entry<V>[] newTable(int capacity) {
        // Java cannot create a generic array directly, hence the raw array and unchecked cast.
        return (Entry<V>[]) new Entry[capacity];
    }
}
