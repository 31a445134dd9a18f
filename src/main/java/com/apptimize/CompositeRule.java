package com.apptimize;

/** True when the range, flag and state rules all hold for the current node; null when any is undetermined. */
class CompositeRule extends AcceptAllFilter {
    RangeRule rangeRule;
    FlagRule flagRule;
    FlagRule2 stateRule;

    Boolean getValue() {
        Boolean range = rangeRule.getValue();
        Boolean flag = flagRule.getValue();
        Boolean state = stateRule.getValue();
        if (range == null || flag == null || state == null) {
            return null;
        }
        return range && flag && state;
    }
}
