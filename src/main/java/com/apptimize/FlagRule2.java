package com.apptimize;

import java.util.Set;

/** Whether the current test may run: with enabled test ids given, only those tests may. */
class FlagRule2 extends RangeRule {
    private final Set<Long> enabledIds;

    FlagRule2(Set<Long> enabledIds) {
        this.enabledIds = enabledIds;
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
