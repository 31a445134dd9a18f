/*
 * Switches PollScheduler polling on when run, as a task that can be posted for later execution.
 */
package com.apptimize;

class EnableFlagTask extends TaggedRunnable {
    final HandleResponseTask responseTask;

    EnableFlagTask(final HandleResponseTask responseTask) {
        this.responseTask = responseTask;
    }

    @Override
    public void run() {
        PollScheduler.setPollingEnabled(true);
    }
}
