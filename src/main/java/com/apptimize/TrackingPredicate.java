package com.apptimize;

/** When a tracking applies; only the default (always) is used. */
final class TrackingPredicate {
    static final TrackingPredicate DEFAULT = new TrackingPredicate();

    private TrackingPredicate() {
    }
}
