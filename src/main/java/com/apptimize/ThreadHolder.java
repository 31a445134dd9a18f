package com.apptimize;

/** A runnable bound to a stage that records which thread runs its tasks (see ThreadTrackingTask). */
class ThreadHolder {
    final Stage this$0;
    final Runnable val$runnable;

    ThreadHolder(Stage stage, Runnable runnable) {
        this.this$0 = stage;
        this.val$runnable = runnable;
    }

    static final class Stage {
        volatile Thread stagingThread;
    }
}
