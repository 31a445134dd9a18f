package com.apptimize;

/**
 * Base of the SDK's background and main-thread tasks. The static ints are opaque
 * control flags read by the tasks; they stay zero.
 */
abstract class TaggedRunnable implements Runnable {
    static int counter;
    static int level;
    static int flowFlag;
    static int flowMode;
}
