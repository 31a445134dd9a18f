package com.apptimize;

/** How a tracking is reported; only the default is used. */
final class TrackingPolicy {
    static final TrackingPolicy DEFAULT = new TrackingPolicy();

    private TrackingPolicy() {
    }
}
