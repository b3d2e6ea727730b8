package com.renvinor.utils;

import com.renvinor.components.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * Spatial index of objects by envelope. The root square is placed at the first envelope and
 * doubles towards any later envelope that does not fit, so coordinates need no fixed bounds. Each
 * object is kept in the smallest node that contains its whole envelope. Envelopes that are empty
 * or not finite are kept in a plain list.
 */
public class Quadtree<T> {
    private static final int MAX_NODE_ITEMS = 8;
    /** Nodes smaller than the root by this factor are not split further. */
    private static final double MIN_NODE_FRACTION = 1.0 / (1 << 20);

    private static class Item<T> {
        final Envelope envelope;
        final T object;

        Item(Envelope envelope, T object) {
            this.envelope = envelope;
            this.object = object;
        }
    }

    private static class Node<T> {
        final double minX;
        final double minY;
        final double size;
        final List<Item<T>> items = new ArrayList<Item<T>>();
        // children[i]: bit 0 of i set for the right half, bit 1 set for the upper half
        Node<T>[] children;

        Node(double minX, double minY, double size) {
            this.minX = minX;
            this.minY = minY;
            this.size = size;
        }

        boolean contains(Envelope e) {
            return e.minX >= minX && e.maxX <= minX + size && e.minY >= minY && e.maxY <= minY + size;
        }

        /**
         * Index of the child that contains the whole envelope, or -1.
         */
        int childIndex(Envelope e) {
            double midX = minX + size / 2;
            double midY = minY + size / 2;
            int index;
            if (e.maxX <= midX) {
                index = 0;
            } else if (e.minX >= midX) {
                index = 1;
            } else {
                return -1;
            }
            if (e.minY >= midY) {
                index |= 2;
            } else if (e.maxY > midY) {
                return -1;
            }
            return index;
        }

        Node<T> child(int index) {
            if (children[index] == null) {
                double half = size / 2;
                children[index] = new Node<T>(minX + ((index & 1) != 0 ? half : 0), minY + ((index & 2) != 0 ? half : 0), half);
            }
            return children[index];
        }

        @SuppressWarnings("unchecked")
        void split() {
            children = (Node<T>[]) new Node[4];
            List<Item<T>> kept = new ArrayList<Item<T>>();
            for (Item<T> item : items) {
                int index = childIndex(item.envelope);
                if (index >= 0) {
                    child(index).items.add(item);
                } else {
                    kept.add(item);
                }
            }
            items.clear();
            items.addAll(kept);
        }
    }

    private Node<T> root;
    private final List<Item<T>> unbounded = new ArrayList<Item<T>>();

    public void insert(Envelope envelope, T object) {
        Item<T> item = new Item<T>(envelope, object);
        if (!isFinite(envelope)) {
            unbounded.add(item);
            return;
        }
        if (root == null) {
            // A power-of-two size and a corner on a multiple of it keep every node boundary exact
            // in floating point, also after growing, so that remove follows the insert path.
            double extent = Math.max(envelope.maxX - envelope.minX, envelope.maxY - envelope.minY);
            double size = 1;
            if (extent > 0) {
                size = Math.scalb(1.0, Math.getExponent(extent));
                if (size < extent) {
                    size *= 2;
                }
            }
            root = new Node<T>(Math.floor(envelope.minX / size) * size, Math.floor(envelope.minY / size) * size, size);
        }
        while (!root.contains(envelope)) {
            grow(envelope);
        }

        double minNodeSize = root.size * MIN_NODE_FRACTION;
        Node<T> node = root;
        while (true) {
            if (node.children == null) {
                node.items.add(item);
                if (node.items.size() > MAX_NODE_ITEMS && node.size > minNodeSize) {
                    node.split();
                }
                return;
            }
            int index = node.childIndex(envelope);
            if (index < 0) {
                node.items.add(item);
                return;
            }
            node = node.child(index);
        }
    }

    /**
     * Removes the object once, looking it up by the envelope it was inserted with. Returns false
     * when it is not found there.
     */
    public boolean remove(Envelope envelope, T object) {
        if (!isFinite(envelope)) {
            return removeFrom(unbounded, object);
        }
        Node<T> node = root != null && root.contains(envelope) ? root : null;
        while (node != null) {
            if (removeFrom(node.items, object)) {
                return true;
            }
            if (node.children == null) {
                return false;
            }
            int index = node.childIndex(envelope);
            if (index < 0) {
                return false;
            }
            node = node.children[index];
        }
        return false;
    }

    /**
     * Objects whose envelopes intersect the given one; touching edges count.
     */
    public List<T> query(Envelope envelope) {
        List<T> result = new ArrayList<T>();
        for (Item<T> item : unbounded) {
            if (intersects(item.envelope, envelope)) {
                result.add(item.object);
            }
        }
        if (root != null) {
            query(root, envelope, result);
        }
        return result;
    }

    public List<T> getAll() {
        List<T> result = new ArrayList<T>();
        for (Item<T> item : unbounded) {
            result.add(item.object);
        }
        if (root != null) {
            collect(root, result);
        }
        return result;
    }

    public void clear() {
        root = null;
        unbounded.clear();
    }

    @SuppressWarnings("unchecked")
    private void grow(Envelope envelope) {
        double size = root.size;
        boolean growLeft = envelope.minX < root.minX;
        boolean growDown = envelope.minY < root.minY;
        Node<T> newRoot = new Node<T>(growLeft ? root.minX - size : root.minX, growDown ? root.minY - size : root.minY, size * 2);
        newRoot.children = (Node<T>[]) new Node[4];
        newRoot.children[(growLeft ? 1 : 0) | (growDown ? 2 : 0)] = root;
        root = newRoot;
    }

    private void query(Node<T> node, Envelope envelope, List<T> result) {
        for (Item<T> item : node.items) {
            if (intersects(item.envelope, envelope)) {
                result.add(item.object);
            }
        }
        if (node.children != null) {
            for (Node<T> child : node.children) {
                if (child != null && envelope.minX <= child.minX + child.size && envelope.maxX >= child.minX
                        && envelope.minY <= child.minY + child.size && envelope.maxY >= child.minY) {
                    query(child, envelope, result);
                }
            }
        }
    }

    private void collect(Node<T> node, List<T> result) {
        for (Item<T> item : node.items) {
            result.add(item.object);
        }
        if (node.children != null) {
            for (Node<T> child : node.children) {
                if (child != null) {
                    collect(child, result);
                }
            }
        }
    }

    private static <T> boolean removeFrom(List<Item<T>> items, T object) {
        for (int i = 0; i < items.size(); i++) {
            T o = items.get(i).object;
            if (o == object || (o != null && o.equals(object))) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    private static boolean intersects(Envelope a, Envelope b) {
        return a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY;
    }

    private static boolean isFinite(Envelope e) {
        return !Double.isInfinite(e.minX) && !Double.isInfinite(e.maxX) && !Double.isInfinite(e.minY) && !Double.isInfinite(e.maxY)
                && !Double.isNaN(e.minX) && !Double.isNaN(e.maxX) && !Double.isNaN(e.minY) && !Double.isNaN(e.maxY)
                && e.minX <= e.maxX && e.minY <= e.maxY;
    }
}
