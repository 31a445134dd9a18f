package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of the variables of groups whose targeting holds and whose test may run. */
class KeyCollector extends AcceptAllFilter {
    FlagRule2 testIdRule;
    FlagRule flagRule;
    final Set<String> result = new HashSet<>();

    @Override
    public boolean accept(ExperimentConfig config) {
        return Boolean.TRUE.equals(flagRule.getValue());
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        return allowed();
    }

    @Override
    public boolean accept(ExperimentKey key) {
        if (key instanceof Variant && allowed()) {
            result.add(((Variant) key).getName());
        }
        return true;
    }

    private boolean allowed() {
        return Boolean.TRUE.equals(testIdRule.getValue()) && Boolean.TRUE.equals(flagRule.getValue());
    }
}
