/*
 * Runs tasks in submission order on a shared executor, with at most one drain loop running at a
 * time.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Runs its tasks one after another, in order, on an underlying executor. */
class SerialExecutor {
    static final String TAG = "SerialExecutor";
    private final Executor executor;
    private final ArrayDeque<TaggedRunnable> queue = new ArrayDeque<>();
    private boolean running;

    SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    void execute(TaggedRunnable task) {
        synchronized (queue) {
            queue.add(task);
            // Only a task that arrives while no drain runs starts one; later tasks join the
            // running loop.
            if (!running) {
                running = true;
                executor.execute(this::drain);
            }
        }
    }

    private void drain() {
        while (true) {
            TaggedRunnable next;
            synchronized (queue) {
                next = queue.poll();
                if (next == null) {
                    // Clearing running under the same lock as the empty poll means a task added
                    // next still starts a new drain.
                    running = false;
                    return;
                }
            }
            try {
                next.run();
            } catch (RuntimeException e) {
                Logger.error(TAG, "task failed", e);
            }
        }
    }
}
