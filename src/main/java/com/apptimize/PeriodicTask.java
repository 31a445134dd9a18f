package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicTask {
    private final ScheduledExecutorService executor;
    private long interval;
    private final TaggedRunnable task;
    private final ServerClock clock;
    private ScheduledFuture<?> future;
    long lastRunTime;

    /**
     * Represents the task as either running or paused.  This variable is _only_ touched from
     * synchronized APIs.
     */
    private boolean idle = true;

    /** Used to determine when the task has been stopped (via {@link #stop()}). */
    private boolean cancelled;

    /**
     * Set to @true when {@link #triggerNow()} is called and set to @false by the next
     * {@link #schedule(Long)} call.
     */
    private boolean pendingImmediate;

    PeriodicTask(ScheduledExecutorService executor, TaggedRunnable task, Long interval, ServerClock clock) {
        this.clock = clock;
        this.task = new ClockSyncTask(this, clock, task);
        this.executor = executor;
        if (interval != null) {
            lastRunTime = clock.clampElapsed(interval.longValue());
        }
    }

    public synchronized void stop() {
        if (cancelled) return;

        cancelScheduled();

        cancelled = true;
    }

    public synchronized void pause() {
        if (cancelled || idle) return;

        cancelScheduled();
        idle = true;
    }

    public synchronized void resume() {
        if (cancelled || !idle) return;

        cancelScheduled();
        schedule(Long.valueOf(interval));
        idle = false;
    }

    public synchronized void triggerNow() {
        if (cancelled) return;

        pendingImmediate = true;

        if (idle) return;
        cancelScheduled();
        schedule(null);
    }

    /**
     * Sets a new run interval for the task.
     *
     * @param newInterval The new interval between executions, in milliseconds.
     */
    public synchronized void setInterval(long newInterval) {
        if (cancelled) return;

        interval = newInterval;

        if (idle) return;
        cancelScheduled();
        schedule(null);
    }

    private void cancelScheduled() {
        if (future == null) return;
        future.cancel(false);
        future = null;
    }

    private void schedule(Long interval) {
        int mode = Config.flag;
        long nextPeriod;
        if (pendingImmediate) {
            nextPeriod = 0;
            pendingImmediate = false;
            if (mode == 0) {
                future = executor.scheduleWithFixedDelay(task, nextPeriod, this.interval, TimeUnit.MILLISECONDS);
                return;
            }
        }
        if (interval != null) {
            nextPeriod = interval;
            if (mode != 0) {
                nextPeriod = this.interval - (clock.getElapsedMillis() - lastRunTime);
            }
        }
        else {
            nextPeriod = this.interval - (clock.getElapsedMillis() - lastRunTime);
        }

        if (nextPeriod < 0) nextPeriod = 0;

        if (nextPeriod > this.interval) nextPeriod = this.interval;

        future = executor.scheduleWithFixedDelay(task, nextPeriod, this.interval, TimeUnit.MILLISECONDS);
    }

}
