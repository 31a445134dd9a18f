package com.apptimize;

/** Runs a task on the calling thread, logging under the given tag what it throws. */
final class ThreadRunner {
    private ThreadRunner() {
    }

    static void runOn(String tag, TaggedRunnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logger.error(tag, "task failed", e);
        }
    }
}
