package com.apptimize;

/** Opaque switches; they stay false. */
final class Flags {
    static boolean externalStorage;
    static boolean debugEnabled;
    static boolean logOverrides;

    private Flags() {
    }
}
