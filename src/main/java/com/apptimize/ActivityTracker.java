package com.apptimize;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Refreshes what is shown for the current activity: at once, or once after a burst of requests. */
class ActivityTracker {
    private final TaggedRunnable refresher;
    Future<?> pending;

    ActivityTracker(TaggedRunnable refresher) {
        this.refresher = refresher;
    }

    void refresh() {
        MainThread.post(ActivityLifecycleHooks.TAG, refresher);
    }

    void refreshNow() {
        TaskThread.post(new RefreshTask(this));
    }

    synchronized void refreshSoon(long delayMillis) {
        if (pending == null) {
            pending = ExecutorHolder.scheduler.schedule(new ResetAndRefreshTask(new RefreshHolder(this)), delayMillis, TimeUnit.MILLISECONDS);
        }
    }
}
