package com.apptimize;

/** A rollout's variant, identified by the record it applies. */
class RolloutVariant extends VariantBase {
    private final ExperimentRecord key;

    RolloutVariant(ExperimentRecord key) {
        this.key = key;
    }

    ExperimentRecord getKey() {
        return key;
    }
}
