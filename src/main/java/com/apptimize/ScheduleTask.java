/*
 * Schedules an EventCallback that wraps this task, which gives the callback access to both the
 * host and the scheduler.
 */
package com.apptimize;

class ScheduleTask extends TaggedRunnable {
    final Scheduler scheduler;
    final Host host;

    ScheduleTask(Host host, Scheduler scheduler) {
        this.host = host;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new EventCallback(this));
    }
}
