package com.apptimize;

/** Holds the tracker a delayed refresh belongs to. */
class RefreshHolder {
    final ActivityTracker owner;

    RefreshHolder(ActivityTracker owner) {
        this.owner = owner;
    }
}
