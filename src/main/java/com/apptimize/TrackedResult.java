package com.apptimize;

/** A tracking record with the context it was built in. */
class TrackedResult {
    final TrackingRecord record;
    final Object context;

    TrackedResult(TrackingRecord record, Object context) {
        this.record = record;
        this.context = context;
    }
}
