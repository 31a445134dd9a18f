package com.apptimize;

import java.util.List;

/** A record a config adds to the snapshot when any of its any-conditions, or all of its all-conditions, hold. */
class ConditionalRecord {
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final ExperimentRecord record;

    ConditionalRecord(List<Condition> anyConditions, List<Condition> allConditions, ExperimentRecord record) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.record = record;
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    ExperimentRecord getRecord() {
        return record;
    }
}
