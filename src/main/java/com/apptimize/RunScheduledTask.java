/*
 * Hands a wrapped task to the scheduler when run, so the scheduling itself can be deferred onto
 * another queue.
 */
package com.apptimize;

class RunScheduledTask extends TaggedRunnable {
    final TaggedRunnable runnable;
    final Scheduler scheduler;

    RunScheduledTask(Scheduler scheduler, TaggedRunnable runnable) {
        this.scheduler = scheduler;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        this.scheduler.schedule(this.runnable);
    }
}
