/*
 * When run, stamps the periodic task's lastRunTime with the clock's elapsed milliseconds under
 * that task's lock, then runs the wrapped runnable after releasing the lock.
 */
package com.apptimize;

class ClockSyncTask extends TaggedRunnable {
    final PeriodicTask task;
    final ServerClock clock;
    final TaggedRunnable runnable;

    ClockSyncTask(PeriodicTask task, ServerClock clock, TaggedRunnable runnable) {
        this.task = task;
        this.clock = clock;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (task) {
            task.lastRunTime = clock.getElapsedMillis();
        }
        runnable.run();
    }
}
