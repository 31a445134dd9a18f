/*
 * Collects each visited event into the list it was given, going on through every key and event so
 * none is skipped.
 */
package com.apptimize;

import java.util.List;

/** Gathers every event, in the list EntryGatherer keeps. */
class EventGatherer extends EntryGatherer {
    EventGatherer(ExperimentConfig config, List<Event> events) {
        super(config, events);
    }

    @Override
    public boolean accept(ExperimentKey key) {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(Event event) {
        entries.add(event);
        return true;
    }
}
