/*
 * Runs an event tracker's setup steps in a fixed order, from prepare to completeSetup. When
 * flowMode is nonzero, it then flips EventTracker.flag relative to the value read before setup.
 */
package com.apptimize;

class InitSequenceTask extends TaggedRunnable {

    final EventTracker tracker;

    InitSequenceTask(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Read before the steps, so the flip inverts the value as it was on entry, even if a step
        // changed it.
        boolean flag = EventTracker.flag;
        this.tracker.prepare();
        this.tracker.restoreState();
        this.tracker.loadStoredData();
        this.tracker.applyDefaults();
        this.tracker.configureTracking();
        this.tracker.registerReceivers();
        this.tracker.startListening();
        this.tracker.scheduleWork();
        this.tracker.notifyStarted();
        this.tracker.completeSetup();
        if (TaggedRunnable.flowMode != 0) {
            EventTracker.flag = !flag;
        }

    }
}
