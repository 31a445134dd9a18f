package com.apptimize;

/** Opaque switch; stays false. */
final class RuntimeFlags {
    static boolean stop;

    private RuntimeFlags() {
    }
}
