package com.apptimize;

/** Runs when a preload finishes. The static int is an opaque control flag; it stays zero. */
abstract class CompletionCallback extends TaggedRunnable {
    static int mode;
}
