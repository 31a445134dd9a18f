/*
 * Turns a stored source JSON into an ExperimentSnapshot whose action must be a VariantConfig. Its
 * variants fill both variant arguments, and the id map and both sets start empty.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/** Builds the snapshot of a stored variants-only source: its variants by name, no tests to enroll in. */
final class SnapshotFactory {
    private SnapshotFactory() {
    }

    static ExperimentSnapshot create(JSONObject stored, AppSession session) {
        // Null input, or any parse or cast failure below, gives null instead of an exception.
        if (stored == null) {
            return null;
        }
        try {
            ExperimentSource source = ExperimentSource.fromJson(stored, session);
            // The cast throws when the stored action is not a VariantConfig, and the catch turns
            // that into a logged null.
            Map<String, Variant> variants = ((VariantConfig) source.getAction()).getVariants();
            return new ExperimentSnapshot(source, variants, variants, new HashMap<String, Long>(), new HashSet<Long>(), new HashSet<String>(), source.getAction().getEntries());
        } catch (Exception e) {
            Logger.error(SnapshotManager.TAG, "stored snapshot unreadable", e);
            return null;
        }
    }
}
