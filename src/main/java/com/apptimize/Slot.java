package com.apptimize;

/** One per-slot counter of SessionStats. */
class Slot {
    int count;
}
