/*
 * When run, calls the lifecycle tracker's onEnterForeground, with no arguments or checks.
 */
package com.apptimize;

class SimpleCallTask extends TaggedRunnable {

    final ActivityLifecycleTracker tracker;

    SimpleCallTask(ActivityLifecycleTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        this.tracker.onEnterForeground();
    }
}
