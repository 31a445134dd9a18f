/*
 * Stops a node walk at the first event whose test id equals the given id, leaving that event in
 * the shared reference for the caller to read.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the first event of a test id. */
class EventFinder extends AcceptAllFilter {
    final ExperimentConfig config;
    final long testId;
    final AtomicReference<Event> result;

    EventFinder(ExperimentConfig config, long testId, AtomicReference<Event> result) {
        this.config = config;
        this.testId = testId;
        this.result = result;
    }

    @Override
    public boolean accept(Event event) {
        // A null test id never matches; returning false marks the hit and tells the walker not to
        // go on into this event.
        if (event.getTestId() != null && event.getTestId() == testId) {
            result.set(event);
            return false;
        }
        return true;
    }
}
