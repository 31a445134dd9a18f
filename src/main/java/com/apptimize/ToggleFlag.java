package com.apptimize;

/** Opaque control flag; stays false. */
final class ToggleFlag {
    static boolean value;
}
