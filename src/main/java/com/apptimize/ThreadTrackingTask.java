/*
 * Runs a held runnable while marking the current thread as the stage's staging thread, with
 * session begin and end calls around it.
 */
package com.apptimize;

class ThreadTrackingTask extends TaggedRunnable {
    final ThreadHolder holder;

    ThreadTrackingTask(ThreadHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // The previous thread is restored in finally, so nested or failing runs leave the stage as
        // they found it; SessionTracker.current is checked before both the begin and the end call
        // because it may be null.
        synchronized (this) {
            Thread oldStagingThread = this.holder.stage.stagingThread;
            this.holder.stage.stagingThread = Thread.currentThread();
            try {
                if (SessionTracker.current != null) {
                    SessionTracker.current.begin(this.holder.runnable);
                }
                this.holder.runnable.run();
            } finally {
                if (SessionTracker.current != null) {
                    SessionTracker.current.end();
                }
                this.holder.stage.stagingThread = oldStagingThread;
            }
        }
    }
}
