package com.apptimize;

import java.util.concurrent.Future;

/** A task registered with a TimerFactory. */
final class Subscription {
    final Future<?> future;

    Subscription(Future<?> future) {
        this.future = future;
    }
}
