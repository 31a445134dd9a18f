package com.apptimize;

/** Walks nodes until the filter declines one (its hit); returns true once stopped. */
class FirstMatchVisitor implements Visitor {
    final EventFilter filter;

    FirstMatchVisitor(EventFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean visit(Visitable node) {
        if (!GatheringVisitor.offer(filter, node)) {
            return true;
        }
        for (Visitable child : node.getAllEntries()) {
            if (child.accept(this)) {
                return true;
            }
        }
        return false;
    }
}
