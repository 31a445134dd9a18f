/*
 * Per-session record of a timestamp, a name, success and failure counts, and a slot array sized
 * from SessionTracker.slotCount when the record is built.
 */
package com.apptimize;

class SessionStats {
    long timestamp;
    String name;
    int successes;
    int failures;
    Slot[] slots;
    final SessionTracker sessionTracker;

    SessionStats(SessionTracker sessionTracker, long timestamp, String name) {
        this.sessionTracker = sessionTracker;
        successes = 0;
        failures = 0;
        slots = new Slot[SessionTracker.slotCount];
        this.timestamp = timestamp;
        this.name = name;
    }

    @Override
    public String toString() {
        // Prints only timestamp, successes and failures, separated by spaces; e.g. "1000 3 1".
        return "" + timestamp + " " + successes + " " + failures;
    }
}
