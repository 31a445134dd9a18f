package com.apptimize;

/** Whether a preload goes on when one of its downloads fails. */
enum FailurePolicy {
    ABORT, CONTINUE
}
