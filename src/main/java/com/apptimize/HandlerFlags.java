package com.apptimize;

/** Opaque control flag read by the message tasks; stays zero. */
final class HandlerFlags {
    static int mode;
}
