/*
 * Filter that accepts every Event and ExperimentGroup it is offered and appends each one to the
 * shared items list in the order received.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllFilter {
    /**
     * The caller supplies this list, and it is filled in place.
     */
    final List items;
    final ExperimentConfig config;

    VariantCollector(ExperimentConfig config, List items) {
        this.config = config;
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(Event event) {
        items.add(event);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(ExperimentGroup group) {
        items.add(group);
        return true;
    }
}
