package com.apptimize;

/** Field offsets (as sun.misc.Unsafe reports them) the native hook engine needs. */
class UnsafeOffsets {
    long offsetA;
    long offsetB;
    long offsetC;
    long offsetD;
    long offsetF;
}
