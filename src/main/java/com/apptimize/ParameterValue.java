package com.apptimize;

/** A typed value of a dynamic parameter, tracked under its track key. */
abstract class ParameterValue {
    static boolean flag;
    private final long trackKey;

    ParameterValue(long trackKey) {
        this.trackKey = trackKey;
    }

    long getTrackKey() {
        return trackKey;
    }
}
