package com.renvinor.tasks;

import com.renvinor.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Thread pool whose queued tasks can be dropped, all at once or by tag. Higher priorities run
 * first, equal priorities in the order given. Workers are started on demand, up to the pool size,
 * and end when the queue is empty. Workers take tasks while holding this pool's monitor, so no
 * task starts while another thread holds it.
 */
public class CancelableThreadPool {

    /**
     * Told when the pool starts working (a task is queued while idle) and when it becomes idle
     * again (no task queued or running).
     */
    public interface StatusHandler {
        void onActivated();

        void onDeactivated();
    }

    private static class QueuedTask implements Comparable<QueuedTask> {
        final Runnable task;
        final int priority;
        final Object tag;
        final long sequence;

        QueuedTask(Runnable task, int priority, Object tag, long sequence) {
            this.task = task;
            this.priority = priority;
            this.tag = tag;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(QueuedTask other) {
            if (priority != other.priority) {
                return priority > other.priority ? -1 : 1;
            }
            return sequence < other.sequence ? -1 : (sequence > other.sequence ? 1 : 0);
        }
    }

    private class Worker extends Thread {
        Worker() {
            super("CancelableThreadPool worker");
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                QueuedTask next;
                synchronized (CancelableThreadPool.this) {
                    if (queue.isEmpty() || workerCount > poolSize) {
                        workerCount--;
                        return;
                    }
                    next = queue.poll();
                    running.add(next);
                }
                try {
                    next.task.run();
                } catch (RuntimeException e) {
                    Log.error("CancelableThreadPool: task failed: " + e);
                } finally {
                    synchronized (CancelableThreadPool.this) {
                        running.remove(next);
                        updateStatus();
                    }
                }
            }
        }
    }

    private final PriorityQueue<QueuedTask> queue = new PriorityQueue<QueuedTask>();
    private final List<QueuedTask> running = new ArrayList<QueuedTask>();
    private int poolSize;
    private int workerCount;
    private long sequence;
    private boolean active;
    private StatusHandler statusHandler;

    public CancelableThreadPool(int poolSize) {
        this.poolSize = poolSize;
    }

    public synchronized void execute(Runnable task, int priority) {
        execute(task, priority, null);
    }

    public synchronized void execute(Runnable task, int priority, Object tag) {
        queue.add(new QueuedTask(task, priority, tag, sequence++));
        updateStatus();
        startWorkers();
    }

    /**
     * Drops every queued task and cancels the running ones that allow it. Running tasks still run
     * to their end; getActiveWorkerCount tells when they are done.
     */
    public synchronized void cancelAll() {
        queue.clear();
        for (QueuedTask runningTask : running) {
            cancelRunning(runningTask);
        }
        updateStatus();
    }

    /**
     * Like cancelAll, but only for tasks queued with one of the given tags.
     */
    public synchronized void cancelWithTags(Collection<?> tags) {
        for (Iterator<QueuedTask> it = queue.iterator(); it.hasNext();) {
            if (tags.contains(it.next().tag)) {
                it.remove();
            }
        }
        for (QueuedTask runningTask : running) {
            if (tags.contains(runningTask.tag)) {
                cancelRunning(runningTask);
            }
        }
        updateStatus();
    }

    public synchronized int getActiveWorkerCount() {
        return running.size();
    }

    public synchronized int getPoolSize() {
        return poolSize;
    }

    public synchronized void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
        startWorkers();
    }

    public synchronized void setStatusHandler(StatusHandler statusHandler) {
        this.statusHandler = statusHandler;
    }

    private void cancelRunning(QueuedTask runningTask) {
        if (runningTask.task instanceof Task && ((Task) runningTask.task).isCancelable()) {
            ((Task) runningTask.task).cancel();
        }
    }

    private void startWorkers() {
        while (workerCount < Math.min(poolSize, queue.size() + running.size())) {
            workerCount++;
            new Worker().start();
        }
    }

    private void updateStatus() {
        boolean nowActive = !queue.isEmpty() || !running.isEmpty();
        if (nowActive == active) {
            return;
        }
        active = nowActive;
        if (statusHandler != null) {
            if (active) {
                statusHandler.onActivated();
            } else {
                statusHandler.onDeactivated();
            }
        }
    }
}
