/*
 * Tests Quadtree against a brute-force search and against edge cases. A seeded random run inserts
 * 500 envelopes and removes the even-numbered ones. Each of 50 queries is then compared with a
 * linear scan that uses the same closed-interval test as intersects. A second test covers
 * envelopes that only touch, a point envelope and an empty one.
 */
package com.renvinor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.Envelope;
import com.renvinor.components.MutableEnvelope;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class QuadtreeTest {

    private static boolean intersects(Envelope a, Envelope b) {
        // The comparisons are closed, so envelopes sharing only an edge or corner count as
        // intersecting. The quadtree's query has to agree for the results to match.
        return a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY;
    }

    @Test
    public void queryMatchesABruteForceSearchAsItemsComeAndGo() {
        // The fixed seed 7 makes every run use the same envelopes and queries.
        Random random = new Random(7);
        Quadtree<Integer> quadtree = new Quadtree<Integer>();
        List<Envelope> envelopes = new ArrayList<Envelope>();
        // Points and boxes spread over a range far wider than the first envelope, so the root has
        // to grow in every direction.
        for (int i = 0; i < 500; i++) {
            double x = (random.nextDouble() - 0.5) * 2000;
            double y = (random.nextDouble() - 0.5) * 2000;
            // Every third item gets size 0, making it a point envelope.
            double size = i % 3 == 0 ? 0 : random.nextDouble() * 100;
            Envelope envelope = new Envelope(x, x + size, y, y + size);
            envelopes.add(envelope);
            quadtree.insert(envelope, i);
        }
        for (int i = 0; i < 500; i += 2) {
            assertTrue(quadtree.remove(envelopes.get(i), i));
        }
        assertEquals(250, quadtree.getAll().size());

        for (int q = 0; q < 50; q++) {
            double x = (random.nextDouble() - 0.5) * 2200;
            double y = (random.nextDouble() - 0.5) * 2200;
            Envelope query = new Envelope(x, x + random.nextDouble() * 400, y, y + random.nextDouble() * 400);
            Set<Integer> expected = new HashSet<Integer>();
            for (int i = 1; i < 500; i += 2) {
                if (intersects(envelopes.get(i), query)) {
                    expected.add(i);
                }
            }
            List<Integer> found = quadtree.query(query);
            // Comparing sizes as well catches an item returned twice, which the set comparison
            // alone would hide.
            assertEquals(expected.size(), found.size());
            assertEquals(expected, new HashSet<Integer>(found));
        }
    }

    @Test
    public void touchingEnvelopesIntersectAndEmptyOnesNever() {
        Quadtree<String> quadtree = new Quadtree<String>();
        quadtree.insert(new Envelope(0, 1, 0, 1), "box");
        quadtree.insert(new Envelope(5, 5), "point");
        // An envelope built from a fresh MutableEnvelope is kept by getAll but is matched by
        // neither query below.
        quadtree.insert(new Envelope(new MutableEnvelope()), "empty");

        // The query (1,2,1,2) meets the box only at its corner (1,1) and still matches.
        assertEquals(Arrays.asList("box"), quadtree.query(new Envelope(1, 2, 1, 2)));
        assertEquals(Arrays.asList("point"), quadtree.query(new Envelope(5, 6, 4, 5)));
        assertEquals(3, quadtree.getAll().size());
        quadtree.clear();
        assertTrue(quadtree.getAll().isEmpty());
    }
}
