package com.apptimize;

/** What the app allows for the rollout: skip sampling, and allow the enabled level. */
interface RolloutCriteria {
    boolean bypassesSampling();

    boolean allowsEnabled();
}
