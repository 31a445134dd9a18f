package com.apptimize;

/** Something with a running value (a clock, a content checksum) that can be started, stopped and cancelled. */
interface TimerControl {
    long getElapsedMillis();

    void cancel();

    void start();

    void stop();
}
