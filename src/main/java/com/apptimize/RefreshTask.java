/*
 * Calls refresh on the activity tracker when run, so the refresh can be queued as a Runnable.
 */
package com.apptimize;

class RefreshTask extends TaggedRunnable {
    final ActivityTracker tracker;

    RefreshTask(final ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        this.tracker.refresh();
    }
}
