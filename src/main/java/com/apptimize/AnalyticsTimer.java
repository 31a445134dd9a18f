package com.apptimize;

/** The analytics timer the editor can restart. */
interface AnalyticsTimer {
    void reset();
}
