package com.apptimize;

/** Gives each thread its own DepthState, starting at zero. */
class DepthStateLocal extends ThreadLocal<DepthState> {
    final DepthCounter counter;

    DepthStateLocal(DepthCounter counter) {
        this.counter = counter;
    }

    @Override
    protected DepthState initialValue() {
        return new DepthState();
    }
}
