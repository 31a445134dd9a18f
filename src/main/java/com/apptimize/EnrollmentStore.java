/*
 * Keeps, per test id, when the user was enrolled (milliseconds) and the last variant index that
 * ran. Both are loaded from StorageProvider in the constructor and rewritten together as
 * {"dates":{...},"runs":{...}} after every update or record. update prunes tests the snapshot
 * dropped and dates new ones, and record notes a run and whether its variant changed. Every method
 * that touches the maps holds the store's monitor.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Since when the user is enrolled in each test and which variant of it ran, kept in storage. */
class EnrollmentStore {
    private final StorageProvider storage;
    private final Map<Long, Long> enrollmentDates = new HashMap<>();
    private final Map<Long, Integer> participation = new HashMap<>();

    EnrollmentStore(StorageProvider storage) {
        this.storage = storage;
        JSONObject saved = storage.load();
        if (saved != null) {
            JSONObject dates = saved.optJSONObject("dates");
            JSONObject runs = saved.optJSONObject("runs");
            // The iterator is null when the block is missing, so the loop is skipped. Keys are
            // test ids in decimal, and Long.valueOf throws NumberFormatException for any key that
            // is not.
            for (Iterator<String> k = dates == null ? null : dates.keys(); k != null && k.hasNext(); ) {
                String key = k.next();
                // optLong gives 0 for a value that is not a number.
                enrollmentDates.put(Long.valueOf(key), dates.optLong(key));
            }
            for (Iterator<String> k = runs == null ? null : runs.keys(); k != null && k.hasNext(); ) {
                String key = k.next();
                participation.put(Long.valueOf(key), runs.optInt(key));
            }
        }
    }

    /** Forgets the tests the snapshot no longer enrolls in and dates the new ones. */
    synchronized void update(ExperimentSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Both maps are pruned to the snapshot's tests before new ones are dated, so a dropped
        // test loses its date and its variant.
        enrollmentDates.keySet().retainAll(snapshot.getIds());
        participation.keySet().retainAll(snapshot.getIds());
        for (Long id : snapshot.getIds()) {
            if (!enrollmentDates.containsKey(id)) {
                // A test already present keeps its earlier date. Only tests new to the store get
                // the current time.
                enrollmentDates.put(id, System.currentTimeMillis());
            }
        }
        save();
    }

    /** Records that the variant of the test ran; true if it is the first run of that variant. */
    synchronized boolean record(long testId, int variantIndex) {
        Integer old = participation.put(testId, variantIndex);
        if (!enrollmentDates.containsKey(testId)) {
            enrollmentDates.put(testId, System.currentTimeMillis());
        }
        save();
        // For example, record(7, 1) on a new test gives true, a repeat record(7, 1) gives false,
        // and record(7, 2) then gives true. old is unboxed only after the null check.
        return old == null || old != variantIndex;
    }

    synchronized Map<Long, Long> getEnrollmentDates() {
        return new HashMap<>(enrollmentDates);
    }

    synchronized boolean hasParticipated(Long testId) {
        return participation.containsKey(testId);
    }

    private void save() {
        try {
            JSONObject dates = new JSONObject();
            JSONObject runs = new JSONObject();
            for (Map.Entry<Long, Long> e : enrollmentDates.entrySet()) {
                dates.put(String.valueOf(e.getKey()), e.getValue());
            }
            for (Map.Entry<Long, Integer> e : participation.entrySet()) {
                runs.put(String.valueOf(e.getKey()), e.getValue());
            }
            storage.save(new JSONObject().put("dates", dates).put("runs", runs));
        } catch (JSONException e) {
            // On failure only the saved copy is stale; the in-memory maps keep the change.
            Logger.warn(ApptimizeStore.TAG, "cannot save enrollments", e);
        }
    }
}
