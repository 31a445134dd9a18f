/*
 * Static thread pools made when the class first loads: two unbounded cached pools, one single
 * background thread that runs its tasks in submission order, and a single-thread scheduler.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The SDK's shared thread pools. */
final class ExecutorHolder {
    static final String BACKGROUND = "background";
    static final ExecutorService sharedExecutor = Executors.newCachedThreadPool();
    static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    static final ExecutorService executor = Executors.newCachedThreadPool();
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ExecutorHolder() {
    }
}
