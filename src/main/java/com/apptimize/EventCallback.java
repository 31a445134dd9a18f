package com.apptimize;

/** Once the scheduled view work has run, takes the screenshot. */
class EventCallback extends TaggedRunnable {
    final ScheduleTask task;

    EventCallback(ScheduleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.host.captureScreen();
    }
}
