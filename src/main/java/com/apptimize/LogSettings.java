package com.apptimize;

/** Opaque switch; stays false. */
final class LogSettings {
    static boolean verbose;

    private LogSettings() {
    }
}
