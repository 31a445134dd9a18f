package com.apptimize;

/** Opaque control flag read by the poll tasks; stays false. */
final class PollFlags {
    static boolean flag;
}
