package com.apptimize;

/** Something a ForwardingRunnable hands its run to. */
interface ForwardTarget {
    void forward();
}
