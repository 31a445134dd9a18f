/*
 * One shared worker. post queues a task and starts the thread on first use, and runLoop takes the
 * tasks one at a time on that thread in the order they were posted.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/** One dedicated background thread that runs the tasks posted to it in order. */
final class TaskThread {
    private static final TaskThread instance = new TaskThread();
    private final LinkedBlockingQueue<TaggedRunnable> queue = new LinkedBlockingQueue<>();
    volatile long threadId;
    volatile boolean started;

    static void post(TaggedRunnable task) {
        synchronized (instance) {
            instance.queue.add(task);
            // The add and the started check run under the same instance lock.
            if (!instance.started) {
                new StartThreadTask(instance).run();
            }
        }
    }

    void startThread() {
        CountDownLatch latch = new CountDownLatch(1);
        Thread thread = new Thread(new ThreadIdLatchTask(this, latch), "TaskThread");
        // As a daemon thread, it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        try {
            // Blocks the starting caller until ThreadIdLatchTask counts down the latch. An
            // interrupt ends the wait early and sets the interrupt flag again.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void runLoop() {
        while (true) {
            try {
                // take blocks while the queue is empty. A RuntimeException from one task is logged
                // and the loop goes on, but an interrupt ends the thread.
                queue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                Logger.error("TaskThread", "task failed", e);
            }
        }
    }
}
