/*
 * Opens the helper's writable database, with the helper's openingDatabase flag set to true while
 * getWritableDatabase runs.
 */
package com.apptimize;

class WritableDbTask extends TaggedRunnable {

    final ScheduleDbTask scheduler;

    WritableDbTask(ScheduleDbTask scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        this.scheduler.helper.openingDatabase = true;
        this.scheduler.helper.getWritableDatabase();
        this.scheduler.helper.openingDatabase = false;
    }
}
