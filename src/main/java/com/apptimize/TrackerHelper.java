package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Tells tracking listeners, once per session, the tests and variants the user took part in (as passive events). */
class TrackerHelper {
    final ApptimizeStore store;
    private final Set<String> tracked = new HashSet<>();

    TrackerHelper(ApptimizeStore store) {
        this.store = store;
    }

    synchronized void init() {
        tracked.clear();
    }

    static String createKey(ApptimizeTestInfo testInfo, boolean withVariant) {
        return withVariant ? testInfo.getTestName() + "_" + testInfo.getEnrolledVariantName() : testInfo.getTestName();
    }

    void track(Set<String> keys) {
        for (String key : keys) {
            synchronized (this) {
                if (!tracked.add(key)) {
                    continue;
                }
            }
            store.recordTrackingEvent(key, EventData.PASSIVE, new java.util.HashMap<String, Object>());
        }
    }
}
