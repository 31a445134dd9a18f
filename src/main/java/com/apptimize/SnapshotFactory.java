package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/** Builds the snapshot of a stored source whose document is not evaluated (no tests, no variants). */
final class SnapshotFactory {
    private SnapshotFactory() {
    }

    static ExperimentSnapshot create(JSONObject stored, AppSession session) {
        if (stored == null) {
            return null;
        }
        try {
            ExperimentSource source = ExperimentSource.fromJson(stored, session);
            return new ExperimentSnapshot(source, new HashMap<String, Variant>(), new HashMap<String, Variant>(), new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(), new ArrayList<ExperimentRecord>());
        } catch (Exception e) {
            Logger.error(SnapshotManager.TAG, "stored snapshot unreadable", e);
            return null;
        }
    }
}
