package com.apptimize;

/** What the process link reports to: SDK errors, and SDK events whose report a task carries out. */
interface SdkContext {
    void reportError(EventType type, Exception e);

    void dispatch(EventType type, TaggedRunnable task);
}
