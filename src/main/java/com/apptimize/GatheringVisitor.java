/*
 * Walks a tree of Visitable nodes depth-first, asking an EventFilter about each node through the
 * accept overload for its concrete type, and walks a node's entries only when that answer is true.
 */
package com.apptimize;

/** Offers every node to the filter; descends where the filter accepts. */
class GatheringVisitor implements Visitor {
    final EventFilter filter;

    GatheringVisitor(EventFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean visit(Visitable node) {
        if (offer(filter, node)) {
            for (Visitable child : node.getAllEntries()) {
                child.accept(this);
            }
        }
        return false;
    }

    /**
     * Types are checked in a fixed order, so a node of several listed types goes to the first
     * match; a node of none of them counts as accepted and its entries are still walked.
     */
    static boolean offer(EventFilter f, Visitable node) {
        if (node instanceof Event) return f.accept((Event) node);
        if (node instanceof ExperimentKey) return f.accept((ExperimentKey) node);
        if (node instanceof SdkEvent) return f.accept((SdkEvent) node);
        if (node instanceof User) return f.accept((User) node);
        if (node instanceof Visit) return f.accept((Visit) node);
        if (node instanceof ExperimentGroup) return f.accept((ExperimentGroup) node);
        if (node instanceof ExperimentConfig) return f.accept((ExperimentConfig) node);
        if (node instanceof Visitor) return f.accept((Visitor) node);
        return true;
    }
}
