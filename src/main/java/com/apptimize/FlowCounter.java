package com.apptimize;

/** Opaque counter; stays zero. */
final class FlowCounter {
    static int value;

    private FlowCounter() {
    }
}
