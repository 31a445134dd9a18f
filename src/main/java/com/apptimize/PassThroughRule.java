package com.apptimize;

/** Keeps the group being walked, so its variants can be tied to its test id. */
class PassThroughRule extends AcceptAllFilter {
    private ExperimentGroup group;

    Long getTestId() {
        return group != null ? group.getMetricId() : null;
    }

    @Override
    public boolean accept(ExperimentConfig config) {
        group = null;
        return true;
    }

    @Override
    public boolean accept(ExperimentGroup group) {
        this.group = group;
        return true;
    }
}
