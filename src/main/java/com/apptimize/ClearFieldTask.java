/*
 * When run, sets the owner's lastEventName to null while holding this task's own monitor.
 */
package com.apptimize;

class ClearFieldTask extends TaggedRunnable {
    final ValueRecorder owner;

    ClearFieldTask(ValueRecorder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this) {
            owner.lastEventName = null;
        }
    }
}
