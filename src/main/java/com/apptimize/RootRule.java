package com.apptimize;

/** Lets the enrollment walk into the config when its targeting holds, and into groups and variants the user is enrolled in. */
class RootRule extends AcceptAllFilter {
    FlagRule flagRule;
    FlagRule2 keyRule;
    CompositeRule compositeRule;

    RootRule(CompositeRule compositeRule) {
        this.compositeRule = compositeRule;
    }

    @Override
    public boolean accept(ExperimentConfig config) {
        return Boolean.TRUE.equals(flagRule.getValue());
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        return Boolean.TRUE.equals(compositeRule.getValue());
    }

    @Override
    public boolean accept(ExperimentKey key) {
        return Boolean.TRUE.equals(compositeRule.getValue());
    }

    @Override
    public boolean accept(Event event) {
        return Boolean.TRUE.equals(keyRule.getValue());
    }
}
