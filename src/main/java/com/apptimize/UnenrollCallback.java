package com.apptimize;

/** Tells the store's enrollment listener about tests joined and left between two snapshots. */
class UnenrollCallback {
    final ApptimizeStore store;

    UnenrollCallback(ApptimizeStore store) {
        this.store = store;
    }

    void onUnenrolled(Event event) {
        store.notifyUnenrolled(event, Apptimize.UnenrollmentReason.OTHER);
    }

    void onEnrolled(Event event) {
        store.notifyEnrolled(event);
    }
}
