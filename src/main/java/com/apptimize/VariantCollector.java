package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllFilter {
    final List variants;
    final ExperimentConfig config;

    VariantCollector(ExperimentConfig config, List variants) {
        this.config = config;
        this.variants = variants;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(Event event) {
        variants.add(event);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean accept(ExperimentGroup group) {
        variants.add(group);
        return true;
    }
}
