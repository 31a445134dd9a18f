/*
 * Posts a WritableDbTask, built from this task, to the main thread under the database helper's
 * tag.
 */
package com.apptimize;

class ScheduleDbTask extends TaggedRunnable {

    final DatabaseHelper helper;

    ScheduleDbTask(DatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        MainThread.post(DatabaseHelper.tag, new WritableDbTask(this));
    }
}
