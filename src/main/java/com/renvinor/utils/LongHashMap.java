/*
 * Maps long keys to values through a power-of-two array of singly linked bucket chains, with
 * indexFor choosing the bucket. Lookup, insertion and removal each walk a single chain. put
 * prepends new nodes and doubles the table once size exceeds three quarters of its length.
 * modCount counts structural changes (adding or removing a key, clearing), and the entry iterator
 * compares it against its own copy to detect changes made around it. Replacing the value of an
 * existing key leaves modCount unchanged.
 */
package com.renvinor.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Hash map from primitive long keys to values, with chained buckets. Iteration order is
 * unspecified.
 */
public class LongHashMap<V> implements LongMap<V> {
    /**
     * The iterator returns these nodes themselves as entries, so getValue shows a later put on the
     * same key.
     */
    private static class Node<V> implements LongMap.Entry<V> {
        final long key;
        V value;
        Node<V> next;

        Node(long key, V value, Node<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }

        @Override
        public long getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }
    }

    private Node<V>[] table = newTable(16);
    private int size;
    private int modCount;

    @Override
    public V get(long key) {
        Node<V> node = findNode(key);
        return node != null ? node.value : null;
    }

    @Override
    public V put(long key, V value) {
        Node<V> node = findNode(key);
        // A key that is already present gets its value replaced in place without touching size or
        // modCount, so an open iterator keeps working.
        if (node != null) {
            V old = node.value;
            node.value = value;
            return old;
        }
        int index = indexFor(key, table.length);
        table[index] = new Node<V>(key, value, table[index]);
        modCount++;
        // With 16 buckets, the 13th key makes size 13, which is more than 12, so the table grows
        // to 32.
        if (++size > table.length * 3 / 4) {
            resize(table.length * 2);
        }
        return null;
    }

    @Override
    public V remove(long key) {
        int index = indexFor(key, table.length);
        Node<V> prev = null;
        // prev is tracked so the node can be unlinked whether it heads the chain or sits further
        // along it.
        for (Node<V> e = table[index]; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null) {
                    table[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                size--;
                modCount++;
                return e.value;
            }
        }
        return null;
    }

    @Override
    public boolean containsKey(long key) {
        return findNode(key) != null;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public void clear() {
        // Bumping modCount here makes any live iterator throw on its next call.
        table = newTable(16);
        size = 0;
        modCount++;
    }

    /**
     * A snapshot of the values; later changes to the map do not show in it.
     */
    public Collection<V> values() {
        List<V> values = new ArrayList<V>(size);
        for (Node<V> head : table) {
            for (Node<V> e = head; e != null; e = e.next) {
                values.add(e.value);
            }
        }
        return values;
    }

    /**
     * Iterator over the entries. Its remove() removes the last returned entry; any other change to
     * the map during iteration makes the iterator throw ConcurrentModificationException.
     */
    public Iterator<LongMap.Entry<V>> entrySetIterator() {
        return new Iterator<LongMap.Entry<V>>() {
            private int expectedModCount = modCount;
            private int bucket = -1;
            // Field initializers run in textual order, so bucket is already -1 when advance runs;
            // the first ++bucket therefore starts the scan at bucket 0.
            private Node<V> next = advance(null);
            private Node<V> current;

            // advance continues down the current chain first, then moves to the next non-empty
            // bucket of the live table.
            private Node<V> advance(Node<V> node) {
                if (node != null && node.next != null) {
                    return node.next;
                }
                while (++bucket < table.length) {
                    if (table[bucket] != null) {
                        return table[bucket];
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public LongMap.Entry<V> next() {
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                if (next == null) {
                    throw new NoSuchElementException();
                }
                // The following node is found eagerly, so hasNext is only a null check.
                current = next;
                next = advance(current);
                return current;
            }

            @Override
            public void remove() {
                if (current == null) {
                    throw new IllegalStateException();
                }
                if (modCount != expectedModCount) {
                    throw new ConcurrentModificationException();
                }
                // next was computed before this removal and points to a different node, so the
                // traversal continues from it. Resyncing expectedModCount accepts only this
                // change, and clearing current makes a second remove throw IllegalStateException.
                LongHashMap.this.remove(current.key);
                expectedModCount = modCount;
                current = null;
            }
        };
    }

    private Node<V> findNode(long key) {
        for (Node<V> e = table[indexFor(key, table.length)]; e != null; e = e.next) {
            if (e.key == key) {
                return e;
            }
        }
        return null;
    }

    private void resize(int capacity) {
        Node<V>[] newTable = newTable(capacity);
        for (Node<V> head : table) {
            Node<V> e = head;
            while (e != null) {
                Node<V> next = e.next;
                // The next pointer is saved before relinking overwrites e.next.
                int index = indexFor(e.key, capacity);
                e.next = newTable[index];
                newTable[index] = e;
                e = next;
            }
        }
        table = newTable;
    }

    /**
     * Capacity 16 shifts by 60 and leaves 4 bits, 0..15. At most 30 bits remain after the shift,
     * so the cast to int keeps the index intact.
     */
    private static int indexFor(long key, int capacity) {
        // Fibonacci hashing: the top bits of the product index the power-of-two table.
        return (int) ((key * 0x9E3779B97F4A7C15L) >>> (64 - Integer.numberOfTrailingZeros(capacity)));
    }

    @SuppressWarnings("unchecked")
    private static <V> Node<V>[] newTable(int capacity) {
        // Java cannot create a generic array directly, hence the raw array and unchecked cast.
        return (Node<V>[]) new Node[capacity];
    }
}
