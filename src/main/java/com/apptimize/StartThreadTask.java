/*
 * When run, asks the stored TaskThread to start its thread through startThread.
 */
package com.apptimize;

class StartThreadTask extends TaggedRunnable {

    final TaskThread taskThread;

    StartThreadTask(TaskThread taskThread) {
        this.taskThread = taskThread;
    }

    @Override
    public void run() {
        this.taskThread.startThread();
    }
}
