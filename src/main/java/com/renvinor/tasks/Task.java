package com.renvinor.tasks;

/**
 * Background job for CancelableThreadPool that can be told to stop while it runs.
 */
public interface Task extends Runnable {

    void cancel();

    /**
     * True if cancel() should be called when the task's pool cancels it while it runs.
     */
    boolean isCancelable();
}
