package com.apptimize;

/** Runs a task through a gate that records, under its lock, that the task has started. */
class RunGate {
    final Object lock = new Object();
    boolean flagged;
    final TaggedRunnable runnable;

    RunGate(TaggedRunnable runnable) {
        this.runnable = runnable;
    }

    TaggedRunnable task() {
        return new FlagAndRunTask(this);
    }

}
