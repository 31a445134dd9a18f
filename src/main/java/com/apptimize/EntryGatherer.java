/*
 * A filter that accepts every key. As it does, it appends the records of each Variant it sees to
 * the list it was given, so one walk both accepts and collects.
 */
package com.apptimize;

import java.util.List;

/** Gathers the records of every variant. */
class EntryGatherer extends AcceptAllFilter {
    final ExperimentConfig config;
    final List entries;

    EntryGatherer(ExperimentConfig config, List entries) {
        this.config = config;
        this.entries = entries;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(ExperimentKey key) {
        if (key instanceof Variant) {
            // entries is a raw List, so this add is unchecked.
            entries.addAll(((Variant) key).getRecords());
        }
        return true;
    }
}
