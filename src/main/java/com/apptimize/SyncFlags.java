package com.apptimize;

/** Opaque control flag; stays zero. */
final class SyncFlags {
    static int mode;
}
