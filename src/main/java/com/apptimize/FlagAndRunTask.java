/*
 * Sets the owner's flagged field under owner.lock, then runs the owner's runnable after releasing
 * that lock.
 */
package com.apptimize;

class FlagAndRunTask extends TaggedRunnable {
    final RunGate owner;

    FlagAndRunTask(RunGate owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner.lock) {
            owner.flagged = true;
        }
        owner.runnable.run();
    }
}
