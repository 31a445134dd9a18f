package com.apptimize;

/** Base of the entries the builders build; its static ints are opaque flags and stay zero. */
abstract class Build2 {
    static int flag;
    static int mode;
    static int branchFlag;
}
