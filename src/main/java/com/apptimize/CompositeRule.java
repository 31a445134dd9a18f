package com.apptimize;

/** True when the range, flag and state rules all hold for the current node; false otherwise (undetermined does not hold). */
class CompositeRule extends AcceptAllFilter {
    RangeRule rangeRule;
    FlagRule flagRule;
    FlagRule2 stateRule;

    // Never null: SdkEventFilter unboxes it
    Boolean getValue() {
        return Boolean.TRUE.equals(rangeRule.getValue()) && Boolean.TRUE.equals(flagRule.getValue())
                && Boolean.TRUE.equals(stateRule.getValue());
    }
}
