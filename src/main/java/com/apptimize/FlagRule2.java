package com.apptimize;

import java.util.Set;

/** Whether the current test may run: with enabled test ids given, only those tests may. */
class FlagRule2 extends AcceptAllFilter {
    private final Set<Long> enabledIds;
    private Boolean value;

    FlagRule2(Set<Long> enabledIds) {
        this.enabledIds = enabledIds;
    }

    Boolean getValue() {
        return value;
    }

    @Override
    public boolean accept(ExperimentConfig config) {
        value = Boolean.TRUE;
        return true;
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        value = allows(group.getMetricId());
        return true;
    }

    @Override
    public boolean accept(Event event) {
        value = allows(event.getTestId());
        return true;
    }

    private Boolean allows(Long testId) {
        return enabledIds.isEmpty() || enabledIds.contains(testId);
    }
}
