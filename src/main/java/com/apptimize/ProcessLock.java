package com.apptimize;

import java.io.IOException;

/** A lock around work that must not run at the same time. */
interface ProcessLock {
    void lock() throws IOException;

    void unlock() throws IOException;
}
