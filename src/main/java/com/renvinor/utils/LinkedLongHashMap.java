package com.renvinor.utils;

/**
 * Long-keyed map that keeps its entries in access order, from the eldest (head) to the most
 * recently put or read with get (tail). After each put, and on removeEldestEntries(), the eldest
 * entries are removed for as long as removeEldestEntry returns true for them, which lets
 * subclasses build size-bounded LRU caches.
 */
public class LinkedLongHashMap<V> implements LongMap<V> {

    public static class LinkedEntry<V> {
        public final long key;
        public V value;
        public LinkedEntry<V> prev;
        public LinkedEntry<V> next;

        LinkedEntry(long key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    private final LongHashMap<LinkedEntry<V>> index = new LongHashMap<LinkedEntry<V>>();

    /** The eldest entry, or null when empty. */
    protected LinkedEntry<V> head;

    /** The most recently used entry, or null when empty. */
    private LinkedEntry<V> tail;

    /**
     * Called with the eldest entry; returning true removes it. The default keeps everything.
     */
    protected boolean removeEldestEntry(long key, V value) {
        return false;
    }

    /**
     * Removes eldest entries while removeEldestEntry agrees.
     */
    public void removeEldestEntries() {
        while (head != null && removeEldestEntry(head.key, head.value)) {
            remove(head.key);
        }
    }

    /**
     * Returns the value and makes the entry the most recently used.
     */
    @Override
    public V get(long key) {
        LinkedEntry<V> entry = index.get(key);
        if (entry == null) {
            return null;
        }
        moveToTail(entry);
        return entry.value;
    }

    /**
     * Returns the value without changing the entry's place in the order.
     */
    public V getWithoutMod(long key) {
        LinkedEntry<V> entry = index.get(key);
        return entry != null ? entry.value : null;
    }

    /**
     * Adds or replaces the value, makes the entry the most recently used, then evicts as
     * removeEldestEntries does.
     */
    @Override
    public V put(long key, V value) {
        V old = null;
        LinkedEntry<V> entry = index.get(key);
        if (entry != null) {
            old = entry.value;
            entry.value = value;
            moveToTail(entry);
        } else {
            entry = new LinkedEntry<V>(key, value);
            index.put(key, entry);
            append(entry);
        }
        removeEldestEntries();
        return old;
    }

    @Override
    public V remove(long key) {
        LinkedEntry<V> entry = index.remove(key);
        if (entry == null) {
            return null;
        }
        unlink(entry);
        return entry.value;
    }

    @Override
    public boolean containsKey(long key) {
        return index.containsKey(key);
    }

    @Override
    public void clear() {
        index.clear();
        head = null;
        tail = null;
    }

    /**
     * Keys from the eldest to the most recently used.
     */
    public LongArrayList keys() {
        LongArrayList keys = new LongArrayList();
        for (LinkedEntry<V> e = head; e != null; e = e.next) {
            keys.add(e.key);
        }
        return keys;
    }

    private void moveToTail(LinkedEntry<V> entry) {
        if (entry != tail) {
            unlink(entry);
            append(entry);
        }
    }

    private void append(LinkedEntry<V> entry) {
        entry.prev = tail;
        entry.next = null;
        if (tail != null) {
            tail.next = entry;
        } else {
            head = entry;
        }
        tail = entry;
    }

    private void unlink(LinkedEntry<V> entry) {
        if (entry.prev != null) {
            entry.prev.next = entry.next;
        } else {
            head = entry.next;
        }
        if (entry.next != null) {
            entry.next.prev = entry.prev;
        } else {
            tail = entry.prev;
        }
        entry.prev = null;
        entry.next = null;
    }
}
