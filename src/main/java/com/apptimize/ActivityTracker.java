package com.apptimize;

import java.util.concurrent.Future;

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

}
