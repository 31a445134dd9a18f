/*
 * Records the targeting outcome of the last config, group or SDK-event node it was offered,
 * evaluated against one context; each callback returns true so the walk goes on into children.
 */
package com.apptimize;

import java.util.List;

/** Whether the targeting conditions of the current config, group or part hold: TRUE, FALSE or null (undetermined). */
class FlagRule extends AcceptAllFilter {
    private final Context2 context;
    private Boolean value;

    FlagRule(Context2 context) {
        this.context = context;
    }

    Boolean getValue() {
        return value;
    }

    @Override
    public boolean accept(ExperimentConfig config) {
        value = evaluate(config.getTargetConditions());
        return true;
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        value = evaluate(group.getConditions());
        return true;
    }

    @Override
    public boolean accept(SdkEvent part) {
        value = evaluate(part.getConditions());
        return true;
    }

    private Boolean evaluate(List<Condition> conditions) {
        // Three-valued AND: any FALSE returns FALSE at once, otherwise an undetermined condition
        // makes the result null, and an empty list gives TRUE. For example, [TRUE, null] gives
        // null and [null, FALSE] gives FALSE.
        Boolean result = Boolean.TRUE;
        for (Condition condition : conditions) {
            Boolean matched = condition.evaluate(context);
            if (matched == null) {
                result = null;
            } else if (!matched) {
                return Boolean.FALSE;
            }
        }
        return result;
    }
}
