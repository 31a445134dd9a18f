package com.apptimize;

/** A config node sent to the editor as a snapshot. */
interface Item {
    Long getMetricId();
}
