package com.apptimize;

/** A runnable bound to a stage that records which thread runs its tasks (see ThreadTrackingTask). */
class ThreadHolder {
    final Stage stage;
    final Runnable runnable;

    ThreadHolder(Stage stage, Runnable runnable) {
        this.stage = stage;
        this.runnable = runnable;
    }

    static final class Stage {
        volatile Thread stagingThread;
    }
}
