/*
 * Every accept returns true, so the enrollment walk is never cut short. The accept methods only
 * record into the collections the caller passed in, and only while compositeRule's current value
 * is TRUE. Both rules are read on every call, so they must be assigned before the first accept.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records what the enrollment walk lets through: enrolled test ids (keeping their result records),
 * the variants by variable name, the test each variable comes from and the variants' records.
 */
class SnapshotRules extends AcceptAllFilter {
    PassThroughRule passThroughRule;
    CompositeRule compositeRule;
    /**
     * previousRecords is only read; keptRecords receives the entries of tests that are enrolled
     * again.
     */
    private final Map<Long, ResultRecord> previousRecords;
    private final Map<Long, ResultRecord> keptRecords;
    private final Set<Long> testIds;
    private final Map<String, Variant> variants;
    private final Map<String, Long> variableTests;
    private final List<ExperimentRecord> records;

    SnapshotRules(Map<Long, ResultRecord> previousRecords, Map<Long, ResultRecord> keptRecords, Set<Long> testIds, Map<String, Variant> variants, Map<String, Long> variableTests, List<ExperimentRecord> records, AppSession session) {
        this.previousRecords = previousRecords;
        this.keptRecords = keptRecords;
        this.testIds = testIds;
        this.variants = variants;
        this.variableTests = variableTests;
        this.records = records;
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        Long id = group.getMetricId();
        // A null or FALSE rule value skips the group, and so does a group without a metric id.
        if (Boolean.TRUE.equals(compositeRule.getValue()) && id != null) {
            testIds.add(id);
            ResultRecord record = previousRecords.get(id);
            // A test with no earlier record carries nothing over into keptRecords.
            if (record != null) {
                keptRecords.put(id, record);
            }
        }
        return true;
    }

    @Override
    public boolean accept(ExperimentKey key) {
        if (key instanceof Variant && Boolean.TRUE.equals(compositeRule.getValue())) {
            Variant variant = (Variant) key;
            // A later variant with the same name replaces the earlier one.
            variants.put(variant.getName(), variant);
            Long testId = passThroughRule.getTestId();
            // When passThroughRule reports no test, any earlier mapping for this name stays.
            if (testId != null) {
                variableTests.put(variant.getName(), testId);
            }
            records.addAll(variant.getRecords());
        }
        return true;
    }
}
