/*
 * Creates daemon java.util.Timer objects and schedules registered tasks on the shared scheduler.
 */
package com.apptimize;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

/** Makes timers and runs registered tasks at a fixed period. */
class TimerFactory {
    private final long periodMillis;

    TimerFactory(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    Timer createTimer() {
        return new Timer(true);
    }

    Subscription register(TaggedRunnable task) {
        // The period is both the first delay and the gap after each run ends; with 1000 the first
        // run comes after 1 s.
        return new Subscription(ExecutorHolder.scheduler.scheduleWithFixedDelay(task, periodMillis, periodMillis, TimeUnit.MILLISECONDS));
    }
}
