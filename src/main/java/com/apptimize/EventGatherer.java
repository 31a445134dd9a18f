package com.apptimize;

import java.util.List;

class EventGatherer extends AcceptAllFilter {
    final ExperimentConfig config;
    final List<Event> events;

    EventGatherer(ExperimentConfig config, List<Event> events) {
        this.config = config;
        this.events = events;
    }

    @Override
    public boolean accept(Event event) {
        events.add(event);
        return true;
    }
}
