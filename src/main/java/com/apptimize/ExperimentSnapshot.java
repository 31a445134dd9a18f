/*
 * Holds one evaluated config as read-only copies of the collections passed in, so later changes to
 * those collections do not reach it. It links back to its ExperimentSource, whose action, when
 * that action is an ExperimentConfig, is searched for each test's Event. computeUnenrollments
 * compares the enrolled ids of two snapshots and reports each test that left and each test that
 * joined.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The result of evaluating a config: enrolled test ids, variants by name and key, variable owners and records. */
class ExperimentSnapshot {
    private final ExperimentSource source;
    private final Map<String, Variant> variantsByName;
    private final Map<String, Variant> variantsByKey;
    private final Map<String, Long> testIdsByVariable;
    private final Set<Long> ids;
    private final Set<String> names;
    private final List<ExperimentRecord> experiments;

    ExperimentSnapshot(ExperimentSource source, Map<String, Variant> variantsByName, Map<String, Variant> variantsByKey, Map<String, Long> testIdsByVariable, Set<Long> ids, Set<String> names, List<ExperimentRecord> experiments) {
        this.source = source;
        this.variantsByName = Collections.unmodifiableMap(new HashMap<>(variantsByName));
        this.variantsByKey = Collections.unmodifiableMap(new HashMap<>(variantsByKey));
        this.testIdsByVariable = Collections.unmodifiableMap(new HashMap<>(testIdsByVariable));
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.names = Collections.unmodifiableSet(new HashSet<>(names));
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
    }

    ExperimentSource getSource() {
        return source;
    }

    Map<String, Variant> getVariantsByName() {
        return variantsByName;
    }

    Map<String, Variant> getVariantsByKey() {
        return variantsByKey;
    }

    /** Variable name to the id of the test that sets it. */
    Map<String, Long> getTestIdsByVariable() {
        return testIdsByVariable;
    }

    Set<Long> getIds() {
        return ids;
    }

    Set<String> getNames() {
        return names;
    }

    List<ExperimentRecord> getExperiments() {
        return experiments;
    }

    /** The assignments of the given test ids in this snapshot's config. */
    List<Event> findExperiments(Set<Long> testIds) {
        List<Event> found = new ArrayList<>();
        // A snapshot with no source, or one whose action is not an ExperimentConfig, finds nothing
        // and returns an empty list.
        SerializedAction action = source != null ? source.getAction() : null;
        if (action instanceof ExperimentConfig) {
            for (Long id : testIds) {
                Event event = ((ExperimentConfig) action).findFirst(id);
                // Ids with no event in the config are skipped, so the result can be shorter than
                // testIds.
                if (event != null) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** Reports the tests left (unenrolled) and joined (enrolled) between two snapshots. */
    static void computeUnenrollments(ExperimentSnapshot oldState, ExperimentSnapshot newState, UnenrollCallback callback) {
        // A null snapshot counts as enrolled in nothing: with oldState null every new id has
        // joined, and with newState null every old id has left.
        Set<Long> oldIds = oldState != null ? oldState.ids : Collections.<Long>emptySet();
        Set<Long> newIds = newState != null ? newState.ids : Collections.<Long>emptySet();
        Set<Long> left = new HashSet<>(oldIds);
        left.removeAll(newIds);
        Set<Long> joined = new HashSet<>(newIds);
        // Example: for old {1, 2} and new {2, 3}, left is {1} and joined is {3}; test 2 is in both
        // and is reported by neither.
        joined.removeAll(oldIds);
        if (oldState != null) {
            // Tests that left are looked up in the old config, since the new one may not hold
            // them, and unenrollments are reported before enrollments.
            for (Event event : oldState.findExperiments(left)) {
                callback.onUnenrolled(event);
            }
        }
        if (newState != null) {
            for (Event event : newState.findExperiments(joined)) {
                callback.onEnrolled(event);
            }
        }
    }
}
