/*
 * Accumulates a bounding box in place. Each add only widens the four public bounds with min and
 * max, so the box never shrinks. A new instance holds the empty +infinity/-infinity box until the
 * first add.
 */
package com.renvinor.components;

/**
 * Envelope grown by adding points or other envelopes. It starts empty (see {@link Envelope}).
 */
public class MutableEnvelope {
    public double minX = Double.POSITIVE_INFINITY;
    public double maxX = Double.NEGATIVE_INFINITY;
    public double minY = Double.POSITIVE_INFINITY;
    public double maxY = Double.NEGATIVE_INFINITY;

    public MutableEnvelope() {
    }

    /**
     * Adding to the empty start copies the given bounds exactly, because min(+infinity, a) is a
     * and max(-infinity, b) is b.
     */
    public MutableEnvelope(Envelope envelope) {
        add(envelope);
    }

    public void add(double x, double y) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public void add(Envelope envelope) {
        minX = Math.min(minX, envelope.minX);
        maxX = Math.max(maxX, envelope.maxX);
        minY = Math.min(minY, envelope.minY);
        maxY = Math.max(maxY, envelope.maxY);
    }
}
