/*
 * Calls scheduler.runNow on whichever thread executes this task.
 */
package com.apptimize;

class ScheduleRunTask extends TaggedRunnable {
    final Scheduler scheduler;

    ScheduleRunTask(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.runNow();
    }
}
