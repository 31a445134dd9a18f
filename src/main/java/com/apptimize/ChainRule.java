/*
 * Joins two EventFilters into their logical AND, applying the same rule in all eight accept
 * overloads, one per accepted type. Because && short-circuits, the second filter is called only
 * when the first accepts. Any cost or side effect in the second is skipped whenever the first
 * rejects.
 */
package com.apptimize;

/** Offers each node to the first filter and, when it accepts, to the second; accepts when both do. */
class ChainRule implements EventFilter {
    private final EventFilter first;
    private final EventFilter second;

    ChainRule(EventFilter first, EventFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(Event event) {
        // If first rejects, false comes back and second is never called for that event.
        return first.accept(event) && second.accept(event);
    }

    @Override
    public boolean accept(ExperimentKey experimentKey) {
        return first.accept(experimentKey) && second.accept(experimentKey);
    }

    @Override
    public boolean accept(SdkEvent sdkEvent) {
        return first.accept(sdkEvent) && second.accept(sdkEvent);
    }

    @Override
    public boolean accept(User user) {
        return first.accept(user) && second.accept(user);
    }

    @Override
    public boolean accept(ExperimentGroup experimentGroup) {
        return first.accept(experimentGroup) && second.accept(experimentGroup);
    }

    @Override
    public boolean accept(ExperimentConfig experimentConfig) {
        return first.accept(experimentConfig) && second.accept(experimentConfig);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return first.accept(visitor) && second.accept(visitor);
    }

    @Override
    public boolean accept(Visit visit) {
        return first.accept(visit) && second.accept(visit);
    }
}
