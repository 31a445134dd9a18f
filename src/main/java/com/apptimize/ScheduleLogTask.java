/*
 * When run, posts a FlushApptimizeTask built from itself to the task thread.
 */
package com.apptimize;

final class ScheduleLogTask extends TaggedRunnable {

    @Override
    public void run() {
        TaskThread.post(new FlushApptimizeTask(this));
    }
}
