/*
 * Tests CancelableThreadPool with a single worker. Each test first occupies that worker with a
 * BlockingTask and waits until it has started. It then queues more work while the worker is
 * blocked and finally releases it. Because the worker is busy, priority order, tag cancellation
 * and cancelAll all act on queued entries that cannot start early. The first two tests queue a
 * last Runnable at Integer.MIN_VALUE priority that counts down a latch. Awaiting that latch means
 * every higher-priority entry has already run, so the log is complete when checked.
 */
package com.renvinor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CancelableThreadPoolTest {

    /**
     * Holds the pool's only worker until released, and records whether it was cancelled.
     */
    private static class BlockingTask implements Task {
        /**
         * started lets the test wait until the worker has picked this task up. release keeps run
         * blocked, with a five-second cap on the wait.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * This is volatile because cancel is called from the test thread while run executes on the
         * pool's worker thread.
         */
        volatile boolean cancelled;

        @Override
        public void run() {
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    private static Runnable record(final List<String> log, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                log.add(name);
            }
        };
    }

    private static Runnable countDown(final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        };
    }

    @Test
    public void runsHigherPrioritiesFirstAndEqualOnesInOrder() throws Exception {
        CancelableThreadPool pool = new CancelableThreadPool(1);
        BlockingTask blocker = new BlockingTask();
        // The blocker takes the only worker, so everything submitted after it waits in the pool's
        // queue until release is counted down.
        pool.execute(blocker, 0);
        assertTrue(blocker.started.await(5, TimeUnit.SECONDS));

        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        pool.execute(record(log, "low"), 1);
        pool.execute(record(log, "high"), 5);
        pool.execute(record(log, "mid"), 3);
        pool.execute(record(log, "high2"), 5);
        CountDownLatch done = new CountDownLatch(1);
        pool.execute(countDown(done), Integer.MIN_VALUE);
        blocker.release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The two entries at priority 5 keep their submission order, high before high2. The latch
        // task at MIN_VALUE comes after low at priority 1, so the log holds all four names when
        // done fires.
        assertEquals(Arrays.asList("high", "high2", "mid", "low"), log);
    }

    @Test
    public void cancelsTasksWithTheGivenTagsOnly() throws Exception {
        CancelableThreadPool pool = new CancelableThreadPool(1);
        BlockingTask blocker = new BlockingTask();
        pool.execute(blocker, 0, "running layer");
        assertTrue(blocker.started.await(5, TimeUnit.SECONDS));

        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        pool.execute(record(log, "a"), 0, "layer A");
        pool.execute(record(log, "b"), 0, "layer B");
        pool.execute(record(log, "untagged"), 0);

        // The first call matches only a queued task's tag and leaves the running blocker alone.
        // The second call reaches the running task's cancel because its tag matches.
        pool.cancelWithTags(Arrays.asList("layer B"));
        assertFalse(blocker.cancelled);
        pool.cancelWithTags(Arrays.asList("running layer"));
        assertTrue(blocker.cancelled);

        CountDownLatch done = new CountDownLatch(1);
        pool.execute(countDown(done), Integer.MIN_VALUE);
        blocker.release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Only b was dropped from the queue; the untagged entry and layer A were left to run.
        assertEquals(Arrays.asList("a", "untagged"), log);
    }

    @Test
    public void cancelAllDropsTheQueueAndCancelsTheRunningTask() throws Exception {
        CancelableThreadPool pool = new CancelableThreadPool(1);
        BlockingTask blocker = new BlockingTask();
        pool.execute(blocker, 0);
        assertTrue(blocker.started.await(5, TimeUnit.SECONDS));

        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        pool.execute(record(log, "x"), 0, "layer A");
        pool.execute(record(log, "y"), 7);

        pool.cancelAll();
        assertTrue(blocker.cancelled);
        // The worker still counts as active because BlockingTask.cancel only sets a flag, so run
        // keeps waiting for release.
        assertEquals(1, pool.getActiveWorkerCount());

        blocker.release.countDown();
        CountDownLatch done = new CountDownLatch(1);
        pool.execute(countDown(done), 0);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Neither queued task ran, not even y at priority 7, so cancelAll dropped them regardless
        // of priority or tag.
        assertTrue(log.isEmpty());
    }
}
