package com.apptimize;

/** One thread's nesting depth. */
class DepthState {
    int depth;
}
