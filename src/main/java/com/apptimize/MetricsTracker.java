/*
 * Adds up named metric values in one ResultRecord per enrolled test id and stamps updateTime on
 * each change. snapshot hands out copies for upload, and commit later subtracts what was sent, so
 * values added during an upload survive. shutdown stops enrollment and value changes. Every method
 * synchronizes on the tracker.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Metric values per enrolled test: each value tracked counts for every test the user is enrolled in until it is uploaded. */
class MetricsTracker {
    private Map<Long, ResultRecord> records = new HashMap<>();
    private List<ResultRecord> remaining = new ArrayList<>();
    private long updateTime;
    private long persistedTime;
    private boolean shutdown;

    synchronized MetricsSnapshot snapshot() {
        Map<Long, ResultRecord> copy = new HashMap<>();
        for (ResultRecord r : records.values()) {
            copy.put(r.testId, new ResultRecord(r.testId, r.values));
        }
        // remaining is copied, so later restore or commit calls do not change the snapshot's list.
        return new MetricsSnapshot(copy, new ArrayList<>(remaining), updateTime);
    }

    synchronized long getPersistedTime() {
        return persistedTime;
    }

    synchronized void markPersisted(long time) {
        // max keeps the mark from moving back: markPersisted(100) after markPersisted(200) leaves
        // 200.
        persistedTime = Math.max(persistedTime, time);
    }

    synchronized void restore(Map<Long, ResultRecord> byId, List<ResultRecord> rest) {
        // Replaces both collections outright and leaves updateTime and the shutdown flag as they
        // were.
        records = new HashMap<>(byId);
        remaining = new ArrayList<>(rest);
    }

    synchronized void trackEnrollment(long testId) {
        // A test that is already enrolled keeps its record, so enrolling it again does not reset
        // its values.
        if (!shutdown && !records.containsKey(testId)) {
            records.put(testId, new ResultRecord(testId, Collections.<String, Double>emptyMap()));
            updateTime = System.currentTimeMillis();
        }
    }

    synchronized void addValue(String name, double value) {
        if (shutdown) {
            return;
        }
        for (ResultRecord r : records.values()) {
            Double old = r.values.get(name);
            // Adds into the record of every enrolled test: tracking 2.0 and then 3.0 for "x" gives
            // 5.0 in each. setValue overwrites instead.
            r.values.put(name, old == null ? value : old + value);
        }
        updateTime = System.currentTimeMillis();
    }

    synchronized void setValue(String name, double value) {
        if (shutdown) {
            return;
        }
        for (ResultRecord r : records.values()) {
            r.values.put(name, value);
        }
        updateTime = System.currentTimeMillis();
    }

    /** Takes out what an upload of the snapshot delivered. */
    synchronized void commit(MetricsSnapshot sent) {
        remaining.removeAll(sent.getRecords());
        for (ResultRecord s : sent.getRecordsById().values()) {
            ResultRecord r = records.get(s.testId);
            // A test that has left records since the snapshot, for example after a restore, has
            // nothing to subtract from.
            if (r == null) {
                continue;
            }
            for (Map.Entry<String, Double> e : s.values.entrySet()) {
                Double left = r.values.get(e.getKey());
                // Subtracting the sent amount keeps only what arrived after the snapshot: 5.0 live
                // minus 3.0 sent leaves 2.0. An exact zero, or a key missing from the live record,
                // removes the key.
                if (left != null && left - e.getValue() != 0) {
                    r.values.put(e.getKey(), left - e.getValue());
                } else {
                    r.values.remove(e.getKey());
                }
            }
        }
    }

    synchronized void shutdown() {
        shutdown = true;
    }
}
