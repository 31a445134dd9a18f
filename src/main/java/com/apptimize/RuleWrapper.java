package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a config: each node goes first to the rules (which note their verdict for it), then to the
 * target, and the walk goes into the node's children when the target accepts it. After each child
 * that set its own verdicts the node is offered to the rules again, so siblings see the parent's.
 */
class RuleWrapper implements Visitor {
    private final EventFilter target;
    private final List<EventFilter> rules = new ArrayList<>();

    RuleWrapper(EventFilter target) {
        this.target = target;
    }

    RuleWrapper addRule(EventFilter rule) {
        rules.add(rule);
        return this;
    }

    @Override
    public boolean visit(Visitable node) {
        offerRules(node);
        if (GatheringVisitor.offer(target, node)) {
            for (Visitable child : node.getAllEntries()) {
                child.accept(this);
                if (!(child instanceof ExperimentKey)) {
                    offerRules(node);
                }
            }
        }
        return false;
    }

    private void offerRules(Visitable node) {
        for (EventFilter rule : rules) {
            GatheringVisitor.offer(rule, node);
        }
    }
}
