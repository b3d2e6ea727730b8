package com.renvinor.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Exercises LinkedLongHashMap's access order and eldest-entry eviction through the cache that
 * bounds it by byte size.
 */
public class CompressedMemoryCacheTest {

    @Test
    public void evictsLeastRecentlyUsedEntriesUntilTheBytesFit() {
        CompressedMemoryCache cache = new CompressedMemoryCache();
        cache.setSize(10);
        cache.add(1, new byte[4]);
        cache.add(2, new byte[4]);
        // Reading 1 makes 2 the eldest, so adding 3 (12 bytes in all) evicts 2.
        assertNotNull(cache.get(1));
        cache.add(3, new byte[4]);
        assertNull(cache.get(2));
        assertNotNull(cache.get(1));
        assertNotNull(cache.get(3));

        // One large entry evicts as many eldest entries as needed, not just one.
        cache.add(4, new byte[9]);
        assertNull(cache.get(1));
        assertNull(cache.get(3));
        assertNotNull(cache.get(4));

        // Shrinking the capacity evicts at once.
        cache.setSize(5);
        assertNull(cache.get(4));
    }

    @Test
    public void removeRangeDropsOnlyKeysInTheHalfOpenRange() {
        CompressedMemoryCache cache = new CompressedMemoryCache();
        cache.setSize(100);
        for (long key = 10; key < 15; key++) {
            cache.add(key, new byte[1]);
        }
        cache.removeRange(11, 14);
        assertNotNull(cache.get(10));
        assertNull(cache.get(11));
        assertNull(cache.get(13));
        assertNotNull(cache.get(14));
    }
}
