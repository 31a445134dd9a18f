package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** The session settings of the current config and the feature flags (its tags) they switch on. */
class FeatureFlagStore {
    private Defaults session = Defaults.DEFAULT;
    private final Map<String, Boolean> flags = new HashMap<>();

    synchronized void update(Defaults config, Context2 context) {
        session = config != null ? config : Defaults.DEFAULT;
        flags.clear();
        if (session.tags != null) {
            for (String tag : session.tags) {
                flags.put(tag, Boolean.TRUE);
            }
        }
    }

    synchronized Defaults getSession() {
        return session;
    }

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }
}
