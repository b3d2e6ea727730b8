package com.renvinor.utils;

/**
 * Map from primitive long keys to values.
 */
public interface LongMap<V> {

    interface Entry<V> {
        long getKey();

        V getValue();
    }

    V get(long key);

    /**
     * Returns the previous value for the key, or null.
     */
    V put(long key, V value);

    /**
     * Returns the removed value, or null.
     */
    V remove(long key);

    boolean containsKey(long key);

    void clear();
}
